/*
 * Helpers that start or fail Kotlin coroutines from Java. Both start methods intercept a
 * continuation and resume it with Unit through resumeCancellableWith. A throwable raised while
 * starting is delivered to a continuation as a failed Result and then rethrown without a
 * checked-exception declaration.
 */
package app.coroutine;

import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

public final class ContinuationsKt {
    public static final void resumeWithException(Continuation<?> continuation, Throwable th) {
        resumeWithExceptionImpl(continuation, th);
    }

    private static final void resumeWithExceptionImpl(Continuation<?> continuation, Throwable th) {
        // After resuming with a failed Result, it always throws: either th itself or whatever
        // resumeWith threw, passed through rethrow.
        try {
            continuation.resumeWith(ResultKt.createFailure(th));
            throw th;
        } catch (Throwable th2) {
            throw rethrow(th2);
        }
    }

    /**
     * Starts the first continuation; if starting throws, the second continuation is resumed with
     * the failure.
     */
    public static final void startCoroutineSafely(Continuation<? super Unit> continuation, Continuation<?> continuation2) {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(continuation);
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, null);
        } catch (Throwable th) {
            resumeWithException(continuation2, th);
        }
    }

    /**
     * Builds a coroutine from binaryFunction with receiver r and completion continuation, then
     * resumes it through resumeCancellableWith with unaryFunction as the handler argument.
     */
    public static final <R, T> void startCoroutineUndispatched(Function2<? super R, ? super Continuation<? super T>, ? extends Object> binaryFunction, R r, Continuation<? super T> continuation, Function1<? super Throwable, Unit> unaryFunction) {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(binaryFunction, r, continuation));
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, unaryFunction);
        } catch (Throwable th) {
            resumeWithException(continuation, th);
        }
    }

    public static void startCoroutineUndispatched$default(Function2 binaryFunction, Object obj, Continuation continuation, Function1 unaryFunction, int i, Object obj2) {
        // When the mask has the bit of value 4 set, unaryFunction is replaced by null; obj2 is not
        // used.
        if ((i & 4) != 0) {
            unaryFunction = null;
        }
        startCoroutineUndispatched(binaryFunction, obj, continuation, unaryFunction);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        // The cast to T is erased at run time, so any Throwable passes through untouched. The
        // declared return type lets callers write "throw rethrow(...)" so the compiler sees that
        // control ends there.
        throw (T) th;
    }
}
