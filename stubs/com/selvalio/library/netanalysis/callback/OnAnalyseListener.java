// Stand-in for the network-analysis SDK's answer to NetAnalyser.analyse: one result per address, in the
// order given.
package com.selvalio.library.netanalysis.callback;

import com.selvalio.library.netanalysis.module.PingResult;

import java.util.List;

public interface OnAnalyseListener {

    void onAnalysed(List<PingResult> results);
}
