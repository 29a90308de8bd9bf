/*
 * Runs a rate-limit experiment: one thread makes 10,000 attempts about 11 ms apart, counts an
 * attempt only while the measured rate is unavailable or at most 20, then prints how many were
 * accepted. The shared AtomicLong holds that accepted count.
 */
package meldevel.gateway.core.log;

import java.util.concurrent.atomic.AtomicLong;

import meldevel.gateway.util.perf.AvgCallsPerTimeCounter;
import meldevel.gateway.util.perf.PerfUtils;

public class Test {

    public static void main(String[] args) {
        final AvgCallsPerTimeCounter rateSent = new AvgCallsPerTimeCounter();
        rateSent.setSampleSize(400 * 10);
        rateSent.setTimePrecision(PerfUtils.TimePrecision.Sec);
        rateSent.setSampleDuration(1000);

      final  AtomicLong atomicLong = new AtomicLong(0);
        new Thread(new Runnable() {
            public void run() {
                try {
                    System.out.println("chay nao");
                    for (int i = 0; i < 10000; i++) {
                        double tps = rateSent.getValue();
                        // A NaN rate is treated as under the limit, so attempts are still accepted
                        // while the counter has no value.
                        if (Double.isNaN(tps) || tps <= 20) {
                            atomicLong.incrementAndGet();
                            rateSent.incrementCall();
                        }
                        Thread.sleep(11);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                System.out.println("so message hop le la"+atomicLong.get());
            }
        }).start();
    }
}
