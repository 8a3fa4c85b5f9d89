/*
 * Callback types: a handler gets a message with its session, a callback gets a reply.
 */
package cn.norvavel.transport;

import java.io.IOException;

public interface Messager {

    interface MessageHandler<T> {
        void handleMessage(T msg, Session<T> sess) throws IOException;
    }

    interface MessageCallback<T> {
        void onResponse(T msg);
    }

}
