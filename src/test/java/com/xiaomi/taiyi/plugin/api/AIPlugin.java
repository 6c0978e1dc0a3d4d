/* Test stand-in for the AI service's plugin base class that the module hooks. */
package com.xiaomi.taiyi.plugin.api;

import com.xiaomi.taiyi.sdk.transfer.data.AIRequest;
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse;

public class AIPlugin {
    public void process(AIRequest request, AIResponse response) {
    }
}
