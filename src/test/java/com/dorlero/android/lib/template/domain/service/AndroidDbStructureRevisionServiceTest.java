/*
 * Checks the Retrofit client for database structure revisions against a stub server that the test
 * host starts. Revisions are seeded for this package, for another package and for no package. A
 * query from 9 to 11 must return revisions 10 and 11 in that order, with their SQL and ignorable
 * flag. The server is stopped in finally even when an assertion fails.
 */
package com.dorlero.android.lib.template.domain.service;

import android.content.Context;

import com.dorlero.android.lib.template.R;
import com.dorlero.android.lib.template.domain.entity.AndroidDbStructureRevision;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AppHost;
import stubs.server.AppServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The DB-revision service reads the server's AES-encrypted answer through EncryptedGsonConverterFactory. */
@RunWith(RobolectricTestRunner.class)
public class AndroidDbStructureRevisionServiceTest {

    @Test
    public void givesTheRevisionsOfThePackageInTheAskedRange() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        AppServerStub server = AppHost.startServer();
        try {
            server.addDbRevision(pkg, 9, "CREATE TABLE R9 (A TEXT)", false);
            server.addDbRevision(pkg, 10, "CREATE TABLE R10 (A TEXT)", true);
            // Other-package and package-less rows test the filter: only the package-less revision
            // 11 is expected back alongside this package's.
            server.addDbRevision("other.app", 10, "DROP TABLE R9", false);
            server.addDbRevision(null, 11, "ALTER TABLE R10 ADD COLUMN B TEXT", false);
            server.addDbRevision(pkg, 12, "DROP TABLE R10", false);
            AndroidDbStructureRevisionService.Retrofit service = AndroidDbStructureRevisionService.Retrofit.builder
                    .baseUrl(app.getString(R.string.domain) + app.getString(R.string.url__android_rest_api_path))
                    .build().create(AndroidDbStructureRevisionService.Retrofit.class);

            // From 9 to 11: revision 9 is not returned while 10 and 11 are, and 12 lies past the
            // range.
            AndroidDbStructureRevision[] revisions = service.list(9, 11, pkg).execute().body();

            assertEquals(2, revisions.length);
            assertEquals(10, revisions[0].getRevision());
            assertEquals("CREATE TABLE R10 (A TEXT)", revisions[0].getSql());
            assertTrue(revisions[0].isIgnorable());
            assertEquals(11, revisions[1].getRevision());
            assertFalse(revisions[1].isIgnorable());
        } finally {
            server.stop();
        }
    }
}
