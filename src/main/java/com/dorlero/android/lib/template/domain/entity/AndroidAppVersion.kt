package com.dorlero.android.lib.template.domain.entity

import android.os.Parcel
import android.os.Parcelable

/**
 * @version_type
alpha
beta
inner_test
production
 *
 * @property releaseNote 서버에서 \n -> \\n 처리해서 보낸 텍스트 받음. 사용할 때 꼭 치환해서 사용해야함
 * @property updateInformation 서버에서 \n -> \\n 처리해서 보낸 텍스트 받음. 사용할 때 꼭 치환해서 사용해야함
 */
open class AndroidAppVersion protected constructor(parcel: Parcel) : Parcelable {
    val no: Long
    val version: String? // look: 1.0.0
    val versionCode: Int // look: 10000
    val isForceUpdate: Boolean
    val releaseNote: String? // 서버에서 \n -> \\n 처리해서 보냄. 사용할 때 꼭 치환해서 사용해야함
    val updateInformation: String? // 서버에서 \n -> \\n 처리해서 보냄. 사용할 때 꼭 치환해서 사용해야함
    val insertedTime: Long

    companion object {
        const val VERSION_TYPE_ALPHA : String = "alpha"
        const val VERSION_TYPE_BETA : String = "beta"
        const val VERSION_TYPE_INNER_TEST: String = "inner_test"
        const val VERSION_TYPE_PRODUCTION: String = "production"

        /**
         * Rebuilds instances from a parcel, since the constructor is protected.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<AndroidAppVersion> = object : Parcelable.Creator<AndroidAppVersion> {
            override fun createFromParcel(parcel: Parcel): AndroidAppVersion? {
                return AndroidAppVersion(parcel)
            }

            override fun newArray(size: Int): Array<AndroidAppVersion?> {
                return arrayOfNulls(size)
            }
        }
    }


    /**
     * Fields are read in exactly the order writeToParcel writes them. Changing the order or a type
     * on only one side breaks unparceling.
     */
    init {
        no = parcel.readLong()
        version = parcel.readString()
        versionCode = parcel.readInt()
        // Stored as one byte, 1 for true and 0 for false. Any nonzero byte reads as true.
        isForceUpdate = parcel.readByte().toInt() != 0
        releaseNote = parcel.readString()
        updateInformation = parcel.readString()
        insertedTime = parcel.readLong()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(no)
        dest.writeString(version)
        dest.writeInt(versionCode)
        dest.writeByte((if (isForceUpdate) 1 else 0).toByte())
        dest.writeString(releaseNote)
        dest.writeString(updateInformation)
        dest.writeLong(insertedTime)
    }

    override fun describeContents(): Int {
        // No file descriptors or other special objects are written.
        return 0
    }

}
