/* Test stand-in for the AI service request type. */
package com.xiaomi.taiyi.sdk.transfer.data;

public class AIRequest {
}
