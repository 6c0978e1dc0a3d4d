/* Test stand-in for the AI service response type. */
package com.xiaomi.taiyi.sdk.transfer.data;

public class AIResponse {
}
