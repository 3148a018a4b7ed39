// Stand-in for the network-analysis SDK's UCSdkStatus: the outcome of NetAnalyser.register.
package com.selvalio.library.netanalysis.module;

public enum UCSdkStatus {
    REGISTER_SUCCESS
}
