/*
 * Per-session counts of successes and failures, plus recharge amount and active duration, all
 * starting at zero.
 */
package meldevel.gateway.core.log.data;

public class SessionRequestInfo {

    public int miSuccessCount = 0;
    public int miFailureCount = 0;
    public long mlRechargeAmount = 0;
    public long mlActiveDuration = 0;


}
