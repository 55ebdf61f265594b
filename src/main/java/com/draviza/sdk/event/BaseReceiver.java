/*
 * Implements the receiver side of an in-process event bus. Each receiver adds a weak reference to
 * itself to one static container when it is constructed. On first delivery, its @Subscribe methods
 * are found by reflection and mapped from event key to dispatcher. A publish walks the container,
 * calls the one dispatcher a live receiver holds for that key, and prunes collected receivers
 * afterwards.
 */
package com.draviza.sdk.event;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BaseReceiver {

    /**
     * Newest receivers are inserted at index 0 and so are visited first. CopyOnWriteArrayList
     * iterates over a snapshot, so receivers added or detached during a publish do not change that
     * pass.
     */
    static CopyOnWriteArrayList<WeakReference<BaseReceiver>> mContainer = new CopyOnWriteArrayList<>();
    private WeakReference<BaseReceiver> mThisWeakRef;
    protected Map<Integer, IEventDispatcher> mEvents = new ConcurrentHashMap<>();

    private boolean mScaned;


    public BaseReceiver() {
        mThisWeakRef = new WeakReference<BaseReceiver>(this);
        mContainer.add(0, mThisWeakRef);
    }

    public void detach() {
        mContainer.remove(mThisWeakRef);
    }

    /**
     * Scans getClass() first and then its superclasses, and keeps only the first dispatcher stored
     * for each key. A subclass method therefore wins over an inherited one. For two methods of one
     * class with the same key, the winner follows getDeclaredMethods order, which is unspecified.
     */
    void scanSubscriber(BaseReceiver subscriber) {
        final List<Method> events = searchDeclaredMethods(getClass());
        if (!events.isEmpty()) {
            Subscribe subscribe;
            int[] subscribeEvents;
            IEventDispatcher eventDispatcher;
            for (Method event : events) {
                subscribe = event.getAnnotation(Subscribe.class);
                if (subscribe == null) continue;
                subscribeEvents = subscribe.event();
                eventDispatcher = new EventDispatcher(subscriber, event);
                for (int s : subscribeEvents) {
                    if (!mEvents.containsKey(s)) {
                        mEvents.put(s, eventDispatcher);
                    }
                }
            }
            mScaned = true;
        } else {
            mScaned = true;
        }
    }

    private static List<Method> searchDeclaredMethods(Class<?> clazz) {
        List<Method> methods = null;

        // Stops before BaseReceiver itself, so its own methods are never scanned.
        for (; clazz != BaseReceiver.class; clazz = clazz.getSuperclass()) {
            Method[] declaredMethods = clazz.getDeclaredMethods();

            if (declaredMethods.length > 0) {
                if (methods == null) {
                    methods = new ArrayList<>(declaredMethods.length);
                }

                methods.addAll(Arrays.asList(declaredMethods));
            }
        }

        return methods != null ? methods : Collections.<Method>emptyList();
    }

    boolean hasScaned() {
        return mScaned;
    }

    protected boolean handle(int what, Object... extras) {
        IEventDispatcher dispatcher = mEvents.get(what);
        if (dispatcher == null) return false;
        dispatcher.dispatch(extras);
        return true;
    }

    /**
     * Dead references are gathered and removed after the loop rather than during it. The cast to T
     * is unchecked, so the visitor must accept any BaseReceiver.
     */
    static <T> void accept(Visitor<T> visitor, int what, Object... extras) {
        ArrayList<WeakReference<BaseReceiver>> deadRefs = null;
        for (WeakReference<BaseReceiver> ref : mContainer) {
            BaseReceiver subscriber = ref.get();
            if (subscriber == null) {
                if (deadRefs == null) {
                    deadRefs = new ArrayList<>();
                }
                deadRefs.add(ref);
            } else {
                visitor.visit((T) subscriber, what, extras);
            }
        }

        if (deadRefs != null) {
            mContainer.removeAll(deadRefs);
        }
    }

    interface Visitor<T> {

        void visit(T subscriber, int what, Object... extras);
    }
}
