package com.adjust.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Test access to what the Adjust stand-in keeps (package-private there), and its verification answer. */
public final class AdjustRecords {
    private AdjustRecords() {}

    /** Only tests change the answer; the stand-in's own default stays "not_verified". */
    public static void answerPurchaseVerificationWith(String status) {
        Adjust.purchaseVerificationStatus = status;
    }

    /** The token of every event tracked so far, in order. */
    public static List<String> eventTokens() {
        synchronized (Adjust.class) {
            List<String> tokens = new ArrayList<>();
            for (AdjustEvent event : Adjust.trackedEvents) tokens.add(event.eventToken);
            return tokens;
        }
    }

    /** How many ad revenues were tracked so far. */
    public static int adRevenueCount() {
        synchronized (Adjust.class) {
            return Adjust.trackedAdRevenues.size();
        }
    }

    /** The partner parameters of the last event tracked with this token, or null. */
    public static Map<String, String> partnerParameters(String token) {
        synchronized (Adjust.class) {
            for (int i = Adjust.trackedEvents.size() - 1; i >= 0; i--) {
                AdjustEvent event = Adjust.trackedEvents.get(i);
                if (event.eventToken.equals(token)) return event.partnerParameters;
            }
            return null;
        }
    }
}
