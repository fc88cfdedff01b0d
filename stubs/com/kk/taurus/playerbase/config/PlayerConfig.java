// Stand-in for the playerbase library's PlayerConfig: keeps the decoder plans and options it is
// given. (BaseVideoView plays with Android's MediaPlayer whatever plan is chosen.)
package com.kk.taurus.playerbase.config;

import com.kk.taurus.playerbase.entity.DecoderPlan;

import java.util.HashMap;
import java.util.Map;

public class PlayerConfig {
    private static final Map<Integer, DecoderPlan> plans = new HashMap<>();
    private static int defaultPlanId;
    private static boolean useDefaultNetworkEventProducer;
    private static boolean playRecord;

    public static void addDecoderPlan(DecoderPlan plan) {
        plans.put(plan.getId(), plan);
    }

    public static void setDefaultPlanId(int planId) {
        defaultPlanId = planId;
    }

    public static void setUseDefaultNetworkEventProducer(boolean use) {
        useDefaultNetworkEventProducer = use;
    }

    public static void playRecord(boolean open) {
        playRecord = open;
    }
}
