/*
 * Calls one @Subscribe method by reflection, holding the receiver only weakly so the dispatcher
 * never keeps it alive.
 */
package com.draviza.sdk.event;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class EventDispatcher implements IEventDispatcher {

    private WeakReference<BaseReceiver> mSubscriberRef;

    private Method mMethod;

    private boolean isStatic;
    private boolean takesNoParams;

    EventDispatcher(BaseReceiver subscriber, Method method) {
        this.mSubscriberRef = new WeakReference<>(subscriber);
        this.mMethod = method;
        this.mMethod.setAccessible(true);
        this.isStatic = Modifier.isStatic(mMethod.getModifiers());
        // A no-argument handler is invoked without the extras, so it fires whatever payload was
        // published.
        this.takesNoParams = this.mMethod.getParameterTypes().length == 0;
    }


    @Override
    public boolean dispatch(Object... extras) {
        // extras becomes the argument list, so its count and types must match the handler. A
        // mismatch, or an exception thrown inside the handler, is swallowed and reported as false.
        try {
            if (this.isStatic) {
                if (takesNoParams) mMethod.invoke(null);
                else mMethod.invoke(null, extras);
            } else {
                final BaseReceiver target = mSubscriberRef.get();
                if (target == null) return false;
                if (takesNoParams) mMethod.invoke(target);
                else mMethod.invoke(target, extras);
            }
            return true;
        } catch (Exception ignore) {
        }
        return false;
    }
}
