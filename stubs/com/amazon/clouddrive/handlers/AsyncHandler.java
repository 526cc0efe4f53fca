// Stand-in for Amazon Cloud Drive's AsyncHandler.
package com.amazon.clouddrive.handlers;

public interface AsyncHandler<Req, Resp> {
    void onError(Req request, Exception exception);

    void onCanceled(Req request);

    void onSuccess(Req request, Resp response);
}
