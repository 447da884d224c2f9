// Stand-in for Google Fit (play-services-fitness, not served): keeps what the app hands it, sends nothing.
package com.google.android.gms.fitness;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SessionsClient {
    private static final List<SessionInsertRequest> inserted = Collections.synchronizedList(new ArrayList<SessionInsertRequest>());

    private final GoogleSignInAccount account;

    SessionsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    /** Keeps the session on this device; a request without a session fails like a bad request. */
    public Task<Void> insertSession(SessionInsertRequest request) {
        if (request == null || request.getSession() == null) {
            return Tasks.forException(new IllegalArgumentException("No session"));
        }
        inserted.add(request);
        return Tasks.forResult(null);
    }

    /** The sessions inserted so far, oldest first. */
    public static List<SessionInsertRequest> getInsertedSessions() {
        return new ArrayList<>(inserted);
    }
}
