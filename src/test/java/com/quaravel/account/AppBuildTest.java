/*
 * Smoke test that the authenticator service binds and the login activity builds its form from its
 * layout and string resources.
 */
package com.quaravel.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.os.IBinder;
import android.widget.TextView;

import com.quaravel.services.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppBuildTest {

    @Test
    public void serviceBindsAndLoginActivityShowsItsForm() {
        MelriDorAccountAuthenticatorService service = Robolectric.buildService(MelriDorAccountAuthenticatorService.class).create().get();
        IBinder binder = service.onBind(new Intent("android.accounts.AccountAuthenticator"));
        assertNotNull(binder);
        // A second bind with the same action returns the same binder object, so the service hands
        // out one authenticator rather than a new one per bind.
        assertSame(binder, service.onBind(new Intent("android.accounts.AccountAuthenticator")));

        MelriDorAccountAuthenticatorActivity activity = Robolectric.buildActivity(MelriDorAccountAuthenticatorActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.melridor_goose_username));
        assertNotNull(activity.findViewById(R.id.melridor_goose_password));
        assertNotNull(activity.findViewById(R.id.melridor_goose_fullname));
        TextView forget = activity.findViewById(R.id.melridor_goose_forget_password);
        // The link view shows the text of its string resource, so a wrong layout or resource
        // reference fails here.
        assertEquals(activity.getString(R.string.melridor_goose_forget_password), forget.getText().toString());
        assertNotNull(activity.findViewById(R.id.melridor_what_is_melridor_cloud_services));
    }
}
