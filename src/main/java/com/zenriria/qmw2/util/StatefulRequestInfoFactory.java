package com.zenriria.qmw2.util;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.landarix.android.fd.Houndify;
import com.landarix.android.sdk.util.HoundRequestInfoFactory;
import com.landarix.core.model.sdk.HoundRequestInfo;

/**
 * Keeps the conversation state of the last response and puts it into every request info it
 * creates, so a follow-up question continues the conversation.
 */
public class StatefulRequestInfoFactory implements Houndify.RequestInfoFactory {

    private static StatefulRequestInfoFactory instance;

    private final Context context;
    private volatile JsonNode conversationState;

    public static StatefulRequestInfoFactory get(Context context) {
        if (instance == null) {
            instance = new StatefulRequestInfoFactory(context.getApplicationContext());
        }
        return instance;
    }

    private StatefulRequestInfoFactory(Context context) {
        this.context = context;
    }

    public void setConversationState(JsonNode conversationState) {
        this.conversationState = conversationState;
    }

    @Override
    public HoundRequestInfo create() {
        HoundRequestInfo requestInfo = HoundRequestInfoFactory.getDefault(context);
        requestInfo.setConversationState(conversationState);
        return requestInfo;
    }
}
