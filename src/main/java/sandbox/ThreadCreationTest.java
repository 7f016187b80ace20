/*
 * Probes how many threads can exist at once: each new thread bumps a shared atomic counter, prints
 * it, then waits on its own monitor, while main waits on a fresh latch each loop before starting
 * the next.
 */
package sandbox;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadCreationTest {
    public static void main(String[] args) throws InterruptedException {
        
        final AtomicInteger threads_created = new AtomicInteger(0); 
      
        // Starts threads that wait forever, one after another, until thread creation fails.
        for (;;) {
            
            final CountDownLatch latch = new CountDownLatch(1);

            new Thread() {

                {
                    start();
                }

                @Override
                public void run() {
                    latch.countDown();
                    synchronized (this) {
                        System.out.println("threads created: "+threads_created.incrementAndGet());
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            };
            // Blocks until the new thread has run, so only one thread is starting at a time.
            latch.await();
        }
    }
}
