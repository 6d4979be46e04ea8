package executors;

import akka.dispatch.ExecutionContexts;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import scala.concurrent.ExecutionContext;

/**
 * The execution contexts the services run their futures on: one pool for the calls to DynamoDB
 * and one for the calls to the social networks.
 */
public class BigBird {
    private static final ExecutionContext awsExecutionContext = ExecutionContexts.fromExecutorService(Executors.newCachedThreadPool(daemonThreads()));
    private static final ExecutionContext socialNetworkExecutionContext = ExecutionContexts.fromExecutorService(Executors.newCachedThreadPool(daemonThreads()));

    public static ExecutionContext awsExecutionContext() {
        return awsExecutionContext;
    }

    public static ExecutionContext socialNetworkExecutionContext() {
        return socialNetworkExecutionContext;
    }

    // Daemon threads, so that a program using the services ends when its main thread does.
    private static ThreadFactory daemonThreads() {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}
