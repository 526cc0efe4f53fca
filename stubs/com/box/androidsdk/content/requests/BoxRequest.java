// Stand-in for the Box Android SDK's request classes: send() does the request's work on the account folder,
// reporting progress to the listener set, if any.
package com.box.androidsdk.content.requests;

import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.listeners.ProgressListener;

public class BoxRequest<T> {
    public interface Work<T> {
        T run(ProgressListener listener) throws Exception;
    }

    private final Work<T> work;
    private ProgressListener listener;

    public BoxRequest(Work<T> work) {
        this.work = work;
    }

    public BoxRequest<T> setProgressListener(ProgressListener listener) {
        this.listener = listener;
        return this;
    }

    public T send() throws BoxException {
        try {
            return work.run(listener);
        } catch (Exception e) {
            throw new BoxException(e.getMessage(), e);
        }
    }
}
