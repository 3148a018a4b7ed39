// Stand-in for the network-analysis SDK's OnSdkListener: hears about registration and network changes.
package com.selvalio.library.netanalysis.callback;

import com.selvalio.library.netanalysis.module.UCNetworkInfo;
import com.selvalio.library.netanalysis.module.UCSdkStatus;

public interface OnSdkListener {

    void onRegister(UCSdkStatus status);

    void onNetworkStatusChanged(UCNetworkInfo networkInfo);
}
