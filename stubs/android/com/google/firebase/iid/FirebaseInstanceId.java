// Stand-in for Firebase's instance id (the messaging host program is not on this machine).
// The push token is made here, once for the life of the process, from random bytes.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final InstanceIdResult result;

    private FirebaseInstanceId() {
        byte[] secret = new byte[96];
        new SecureRandom().nextBytes(secret);
        result = new InstanceIdResult(UUID.randomUUID() + ":" + Base64.getUrlEncoder().withoutPadding().encodeToString(secret));
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Task.forResult(result);
    }
}
