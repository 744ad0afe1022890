/*
 * What a bound client calls: queue track start, stop and start-signal changes, manage listeners,
 * and read state.
 */
package com.lorroren.service;

import android.os.Bundle;

public interface LorroRenServiceInterface {

    public void start(Bundle settings);

    public void stop();

    public void updateStartSignal(Bundle settings);

    public void addListener(LorroRenServiceListener listener);

    public void removeListener(LorroRenServiceListener listener);

    public boolean isActive();

    public Bundle getServiceSettings();

}
