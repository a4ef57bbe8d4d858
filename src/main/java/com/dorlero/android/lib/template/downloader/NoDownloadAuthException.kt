/*
 * Unchecked exception for a download that is not permitted; each constructor passes its arguments
 * straight to RuntimeException.
 */
package com.dorlero.android.lib.template.downloader

/**
 * 다운로드 권한이 없을때 발생.
 */
class NoDownloadAuthException : RuntimeException {
    constructor() : super()
    constructor(message: String?) : super(message)
    constructor(message: String?, cause: Throwable?) : super(message, cause)
    constructor(cause: Throwable?) : super(cause)
}
