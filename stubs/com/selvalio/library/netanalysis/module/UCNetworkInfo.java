// Stand-in for the network-analysis SDK's UCNetworkInfo: a network change. This stand-in watches no
// network changes, so none is ever reported.
package com.selvalio.library.netanalysis.module;

public class UCNetworkInfo {
}
