/*
 * Names the sources that Config and JSONFetcher choose between for each request.
 */
package com.norlaren.codex.conf;

/**
 * The ways JSONFetcher can get a url: the network over wifi only, the local cache, or any
 * network.
 */
public enum FetchMethod {
	WIFI, CACHE, ANY
}
