// Stand-in for the Firebase C++ SDK's Java ListenerService, which no registry serves: the real
// FirebaseMessagingService with nothing added.
package com.google.firebase.messaging.cpp;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * The SDK's class forwards messages and tokens to the C++ library; this one overrides nothing.
 */
public class ListenerService extends FirebaseMessagingService {
}
