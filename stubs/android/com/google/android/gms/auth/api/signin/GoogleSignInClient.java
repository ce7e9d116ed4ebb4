// Stand-in for Google sign-in: signing out has no account service to tell, so it completes at once.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
