package com.netease.htprotect.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Asks a vendor's id service: binds the service the intent names, waits for its binder, calls it
 * through the binder proxy and unbinds. The binding is delivered on the main thread, so this must
 * run on another one (DeviceIdHelper makes sure of that).
 */
final class IdService {
    /** How long to wait for the service to connect. */
    static final long CONNECT_TIMEOUT_MS = 3000;

    interface Call {
        String ask(IBinder binder) throws RemoteException;
    }

    private IdService() {
    }

    /**
     * The answer of the service; throws when the service cannot be bound, does not connect in time
     * or fails.
     */
    static String ask(Context context, Intent intent, Call call) throws Exception {
        // An array cell lets the anonymous connection hand the binder back. The latch's
        // countDown/await makes the write visible to this thread.
        final IBinder[] bound = new IBinder[1];
        final CountDownLatch connected = new CountDownLatch(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = service;
                connected.countDown();
            }

            // Nothing to do: the binder is used only within this call and unbound right after.
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        try {
            // false means no matching service or no permission to bind; the finally block still
            // unbinds and ignores any failure.
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                throw new IllegalStateException("no service for " + intent);
            }
            // Blocks for up to CONNECT_TIMEOUT_MS. On the main thread the connection could not be
            // delivered, so this would always time out.
            if (!connected.await(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS) || bound[0] == null) {
                throw new IllegalStateException("service did not connect: " + intent);
            }
            String id = call.ask(bound[0]);
            // A null answer becomes "", the same as no id.
            return id == null ? "" : id;
        } finally {
            try {
                // Unbound after a timeout or failed call too. The catch absorbs the exception
                // unbindService throws for a connection never registered.
                context.unbindService(connection);
            } catch (Exception ignored) {
            }
        }
    }

    /** The OAID from a service speaking OpenDeviceIdentifier, or "" when there is none. */
    static String oaid(Context context, Intent intent) {
        try {
            // No service, timeout and RemoteException all collapse into "".
            return ask(context, intent, binder -> OpenDeviceIdentifier.Stub.asInterface(binder).getOaid());
        } catch (Exception e) {
            return "";
        }
    }

    /** The id service of the Mobile Security Alliance (MSA), shipped on member vendors' devices. */
    static Intent msa(Context context) {
        // Explicit component, with this app's package name passed as an extra.
        return new Intent("com.bun.msa.action.bindto.service")
                .setClassName("com.mdid.msa", "com.mdid.msa.service.MsaIdService")
                .putExtra("com.bun.msa.param.pkgname", context.getPackageName());
    }
}
