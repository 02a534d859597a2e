/*
 * Times server ticks while measuring is set. A highest-priority pre-tick handler stamps the start
 * time and a lowest-priority post-tick handler tracks the maximum duration and the tick count.
 * Ticks over 50 ms are logged. With the profile property set, a daemon thread samples the tick
 * thread's stack every 10 ms, and ticks over 120 ms log their two most frequent stacks. finish
 * stops measuring, logs the totals and the query counters, and sets overBudget when the worst tick
 * exceeded 250 ms.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "stellarascent")
public final class LunarTransitTiming {
    /**
     * Volatile because the sampler thread reads it to decide when to stop.
     */
    public static volatile boolean measuring;
    public static volatile boolean overBudget;
    /**
     * Plain counters reported by finish and never reset here.
     */
    public static int statusQueries;
    public static int unloadedStatusQueries;
    private static long began, max; private static int count; private static boolean sampled; private static Thread owner;
    private static final ConcurrentLinkedQueue<Sample> samples = new ConcurrentLinkedQueue<>();
    private record Sample(long time,String stack){}

    @SubscribeEvent(priority=EventPriority.HIGHEST)
    public static void pre(ServerTickEvent.Pre e) { if(measuring){began=System.nanoTime();
        // sampled is never cleared, so at most one sampler starts. It stops when measuring turns
        // false or it is interrupted.
        if(!sampled && Boolean.getBoolean("stellarascent.hugeClientProfile")){sampled=true;owner=Thread.currentThread();Thread sampler=new Thread(()->{while(measuring){try{Thread.sleep(10);}catch(InterruptedException ignored){return;}
        StackTraceElement[] stack=owner.getStackTrace();StringBuilder s=new StringBuilder();for(StackTraceElement f:stack)s.append(f).append(" | ");samples.add(new Sample(System.nanoTime(),s.toString()));}},"Lunar arrival diagnostic");sampler.setDaemon(true);sampler.start();}}}
    @SubscribeEvent(priority=EventPriority.LOWEST) public static void post(ServerTickEvent.Post e){if(measuring&&began!=0){long d=System.nanoTime()-began;max=Math.max(max,d);count++;
        if(d>50_000_000)StellarAscent.LOGGER.info("LUNAR SLOW TICK: tick={} durationMs={}",e.getServer().overworld().getGameTime(),d/1.0e6);
        // Drains the whole queue each tick but counts only samples taken since this tick began.
        // Identical stack strings are merged into counts.
        HashMap<String,Integer>captured=new HashMap<>();Sample s;while((s=samples.poll())!=null)if(s.time>=began)captured.merge(s.stack,1,Integer::sum);if(d>120_000_000)captured.entrySet().stream().sorted(Map.Entry.<String,Integer>comparingByValue().reversed()).limit(2).forEach(entry->StellarAscent.LOGGER.info("LUNAR TICK STACK: count={} {}",entry.getValue(),entry.getKey()));}}
    static void finish(){measuring=false;StellarAscent.LOGGER.info("LUNAR TRANSITION TIMING: {} ticks, maximum server tick {} ms; 13x13x25 hull, 12000 blocks/s, actual destination handover and surface collision",count,max/1.0e6);
        StellarAscent.LOGGER.info("LUNAR PASSENGER STATUS: {} real block queries, {} absent chunks read without generation",statusQueries,unloadedStatusQueries);
        // Fewer than 20 measured ticks is treated as the measurement never having run.
        overBudget=max>250_000_000L;if(count<20)throw new IllegalStateException("Lunar transition timing did not run");}
    private LunarTransitTiming() {}
}
