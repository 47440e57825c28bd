package com.zenvarex.etong.carnet;

/**
 * LanSearcher callbacks: each reachable address, then search completion.
 */
public interface LanSearcherListener {
    public void foundServer(String ip);
    public void searchEnd();
}
