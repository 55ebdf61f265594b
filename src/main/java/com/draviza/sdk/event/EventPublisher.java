/*
 * A lazily created singleton that delivers each event synchronously, on the publishing thread, to
 * every live receiver. It scans a receiver's subscriptions the first time that receiver is
 * visited. For example, publish(104, user) reaches each receiver that maps key 104, with user as
 * the handler's argument.
 */
package com.draviza.sdk.event;

public class EventPublisher implements IEventPublisher {

    private static class InternalEventPublisher {
        private static EventPublisher eventPublisher = new EventPublisher();
    }

    public static EventPublisher instance() {
        return InternalEventPublisher.eventPublisher;
    }

    private BaseReceiver.Visitor<BaseReceiver> mVisitor = new BaseReceiver.Visitor<BaseReceiver>() {
        @Override
        public void visit(BaseReceiver subscriber, int what, Object... extras) {
            if (!subscriber.hasScaned()) {
                subscriber.scanSubscriber(subscriber);
            }
            subscriber.handle(what, extras);
        }
    };

    @Override
    public void publish(int what, Object... extras) {
        BaseReceiver.accept(mVisitor, what, extras);
    }
}
