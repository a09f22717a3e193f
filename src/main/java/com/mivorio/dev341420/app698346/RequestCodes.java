package com.mivorio.dev341420.app698346;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, a fresh one per call so that none replaces another. */
final class RequestCodes {
	private static final AtomicInteger last = new AtomicInteger(1000);

	private RequestCodes() {
	}

	static int next() {
		return last.incrementAndGet();
	}
}
