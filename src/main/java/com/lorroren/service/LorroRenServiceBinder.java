/*
 * Handed out by onBind; getInterface returns the service itself for same-process calls.
 */
package com.lorroren.service;

import android.os.Binder;

public class LorroRenServiceBinder extends Binder {
    private LorroRenService service;

    public LorroRenServiceBinder(LorroRenService service) {
        super();
        this.service = service;
    }

    public LorroRenServiceInterface getInterface() {
        return this.service;
    }
}
