/*
 * Runs HTTP requests against the API on a thread pool, serving responses from a memory cache and a
 * disk cache and merging equal requests that are still in flight. execute(Request) first looks up
 * a cached response and hands it to the listener on the main thread, then decides whether a
 * network fetch is needed. A fetch is wrapped in a RequestFuture that is created on the main
 * thread and recorded in mFutures, so a later equal request can join its listeners instead of
 * starting another fetch. Responses that report isOk are written back to the caches.
 */
package se.evrato.communicator;

import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.message.BasicHeader;

import se.evrato.communicator.cache.Cache;
import se.evrato.communicator.cache.DiskCache;
import se.evrato.communicator.cache.MemCache;
import se.evrato.communicator.exception.ApiException;
import se.evrato.communicator.http.HttpHelper;
import se.evrato.communicator.listener.ListenerSet;
import se.evrato.communicator.listener.ResponseListener;
import se.evrato.communicator.request.DefaultRequest;
import se.evrato.communicator.request.Request;
import se.evrato.communicator.request.RequestFuture;
import se.evrato.communicator.response.BasicResponse;
import se.evrato.communicator.response.BasicResponse.From;

/**
 * 
 * <p>
 * Use an instance of this class to communicate with the API and avoid multiple similar request
 * and introduce some cache.
 * </p>
 *
 */
public class Communicator {

  /**
   * Size of the shared pool that runs fetches for requests that supply no executor of their own.
   */
  private static final int NUM_THREADS = 3;
  private static final String TAG = Communicator.class.getSimpleName();

  /**
   * Capacity passed to the memory cache.
   */
  private static final int MAX_CACHE_ENTRIES = 40;
  
  private final Executor mExecutor;
  private final Cache<Request<?>, BasicResponse> mMemCache;
  private final Cache<Request<?>, BasicResponse> mDiskCache;
  /**
   * Guards mFutures. A thread that waits in execute() for the main thread to create its future
   * gives it up while it waits, so the main thread can run execute() meanwhile.
   */
  private final int [] mFuturesLock = new int [1];
  /**
   * Keyed by Request, so joining an in-flight fetch depends on Request's equals and hashCode.
   */
  private final Map<Request<?>, RequestFuture<?>> mFutures = new HashMap<Request<?>, RequestFuture<?>>();
  
  private final HttpHelper.HttpClient mHttpClient;
  private int mApiVersion = 0;
  
  private boolean mLoggingEnabled = false;

  /**
   * The caches, the pool and the HTTP client are built once here and shared by every execute call
   * on this instance.
   */
  public Communicator(final Context context, final int apiVersion, final boolean loggingEnabled) {
    mApiVersion = apiVersion;
    
    mMemCache = new MemCache<>(MAX_CACHE_ENTRIES);
    mDiskCache = new DiskCache<>(context, mApiVersion);
    mExecutor = Executors.newFixedThreadPool(NUM_THREADS);
    mHttpClient = HttpHelper.newHttpClient(context);
    mLoggingEnabled = loggingEnabled;
  }
  
  public void clearCache() {
    mMemCache.clearCache();
    mDiskCache.clearCache();
  }
  
  /**
   * Clears the client's own cookie store and also the store held in the client's HTTP context,
   * when there is one.
   */
  public void clearCookies() {
    mHttpClient.getCookieStore().clear();
    final CookieStore cs = (CookieStore) mHttpClient.getHttpContext().getAttribute(ClientContext.COOKIE_STORE);
    if(cs != null)
      cs.clear();
  }

  /**
   * @return The cookie store used by the underlying HttpClient.
   */
  public CookieStore getCookieStore() {
    return mHttpClient.getCookieStore();
  }
  
  /**
   * Removes this request's entry from both caches, so the next execute of an equal request has no
   * cached response to serve.
   */
  public void invalidateCache(final Request<?> request) {
    mMemCache.invalidateCache(request);
    mDiskCache.invalidateCache(request);
  }

  /**
   * Shorthand for a GET to url: it wraps an HttpGet in a DefaultRequest and passes it to
   * execute(Request).
   */
  public <T extends BasicResponse> RequestFuture<T>
    get(final Class<T> responseClass,
        final String url,
        final ResponseParser parser,
       final ResponseListener<T> listener) {
    
    final HttpGet req = new HttpGet(url);
    return execute(new DefaultRequest.Builder(req, responseClass, parser)
                     .setListener(listener)
                     .build());
  }
  
  public <T extends BasicResponse> RequestFuture<T>
    execute(final Class<T> responseClass,
            final HttpUriRequest httpRequest,
            final ResponseParser parser,
            final ResponseListener<T> listener) {
    
    return execute(new DefaultRequest.Builder(httpRequest, responseClass, parser)
                     .setListener(listener)
                     .build());
  }

  /**
   * Returns the cached-response future when a cache hit was served, and otherwise the future of
   * the network fetch, new or joined. A hit that has not expired returns without any network work.
   * A hit that has expired but is not read-expired is returned at once, while a fetch refreshes
   * the caches in the background.
   */
  public <T extends BasicResponse> RequestFuture<T> execute(final Request<T> request) {
    final ResponseParser parser = request.getResponseParser();
    final Executor executor = request.getExecutor();
    final ResponseListener<T> listener = request.getListener();
    final long cacheMaxAgeMillis = request.getCacheMaxAgeMillis();
    final long cacheMaxReadAgeMillis = request.getCacheMaxReadAgeMillis();

    RequestFuture<T> cacheFuture = null;
    BasicResponse cached = null;
    
    
    log(Communicator.this, "Executig request: " + request.toString());
    
    // Caches are consulted only when the request allows a positive max age. With zero or a
    // negative age the code goes straight to the network fetch.
    if (cacheMaxAgeMillis > 0) {
      // The memory cache is tried before the disk cache. The From mark records which cache
      // answered, so the expiry checks below ask that same cache.
      cached = mMemCache.get(request);
      if (cached == null) {
        log(Communicator.this, "No memcache.");
      
        cached = mDiskCache.get(request);
        if (cached != null) {
          log(Communicator.this, "Diskcache. Expires: " + 
                (mDiskCache.getCacheExpires(request) - System.currentTimeMillis()) + "; " +
                                                "ReadExpires: " + (mDiskCache.getCacheReadExpires(request) - System.currentTimeMillis()));
          cached.setResponseFrom(From.DISKCACHE);
          if (mDiskCache.hasReadExpired(request)) {
            mMemCache.putWithDates(request, 
                                   cached, 
                                   mDiskCache.getCacheExpires(request), 
                                   mDiskCache.getCacheReadExpires(request));
          }
        } else {
          log(Communicator.this, "No diskcache.");
        }
      } else {
        cached.setResponseFrom(From.MEMCACHE);
      }
      
      // Read-expiry decides whether a cached response may be shown at all: a read-expired hit is
      // dropped and handled as a miss.
      if (cached != null && 
          ((cached.getResponseFrom() == From.MEMCACHE && mMemCache.hasReadExpired(request)) || 
           (cached.getResponseFrom() == From.DISKCACHE && mDiskCache.hasReadExpired(request)))) {
        log(Communicator.this, "Cached object too old, disregarding.");
        cached = null;
      }
      
      if (cached != null) {
        final T ret = (T) cached;

        try {
          // A future that is already complete and wraps the cached response: get returns it at
          // once and cancel does nothing.
          cacheFuture = new RequestFuture<T>(request) {
            
            @Override
            public boolean cancel(final boolean mayInterruptIfRunning) {
              return false;
            }
            
            @Override
            public T get() throws InterruptedException,
                                  ExecutionException {
              return ret;
            }
            
            @Override
            public T get(final long timeout, 
                         final TimeUnit unit) throws InterruptedException, 
                                                          ExecutionException, 
                                                          TimeoutException {
              return ret;
            }
            
            @Override
            public boolean isCancelled() {
              return false;
            }
            
            @Override
            public boolean isDone() {
              return true;
            }
          };
          
          if (listener != null) {
            // The listener always runs on the main thread, directly when the caller is already
            // there and otherwise posted through a Handler on the main looper.
            if (Looper.myLooper() == Looper.getMainLooper()) {
              listener.onResponse(ret, request);
            } else {
              new Handler(Looper.getMainLooper()) {
                
                @Override
                public void handleMessage(final Message msg) {
                  listener.onResponse(ret, request);
                }
                
              }.sendEmptyMessage(0);
            }
          }
        } catch (final Exception e) {
          log(TAG, "Exception during cache retrieval: " + e.getMessage(), Log.ERROR, e);
        }
      }
    }
    
    log(Communicator.this, "Response from: " + (cached != null ? cached.getResponseFrom() : "null"));
    log(Communicator.this, "memcache.hasexpired: " + mMemCache.hasExpired(request));
    log(Communicator.this, "diskcache.hasexpired: " + mDiskCache.hasExpired(request));
    
    // Expiry, as distinct from read-expiry, decides whether to refetch. A miss or an expired hit
    // starts or joins a network fetch, while a fresh hit skips this block and returns the cached
    // future.
    if (cached == null || 
        (cached.getResponseFrom() == From.MEMCACHE && mMemCache.hasExpired(request)) || 
        (cached.getResponseFrom() == From.DISKCACHE && mDiskCache.hasExpired(request))) {
      
      // True when the listener has already received a cached response. The fetch then refreshes
      // the caches but does not pass its response or cancellation to listeners.
      final boolean isFromCache = cached != null;
      
      // mFuturesLock is held from this lookup to the put below, except during the wait for the
      // main thread, which releases it.
      synchronized (mFuturesLock) {
        final RequestFuture<T> future = (RequestFuture<T>) mFutures.get(request);
        
        // An unfinished fetch for an equal request is joined by adding this listener to it,
        // instead of starting a second fetch.
        if (future != null) {
          if (!future.isDone()) {
            future.addListener(listener);
            return cacheFuture == null ? future : cacheFuture;
          }
          
          mFutures.remove(future);
        }
        
        // The holders let the anonymous classes below hand results back to this method, because
        // they can only capture final locals.
        class RequestHolder {
          RequestFuture<T> ret = null;
        }
        final RequestHolder returnHolder = new RequestHolder();
        // The listener set that this fetch's notifications go to, starting with this request's
        // listener.
        final ListenerSet<T> listeners = new ListenerSet<T>(listener);
        final Callable<RequestFuture<T>> callableFuture = new Callable<RequestFuture<T>>() {
          
          @Override
          public RequestFuture<T> call() throws Exception {
            
            return new RequestFuture<T>(request, listeners) {
              
              private HttpUriRequest httpRequest = request.getHttpUriRequest();
              
              // Error from the fetch, kept so that get can rethrow it and onPostExecute and
              // onCancelled can report it.
              private Throwable ex = null;
              private boolean mIsCancelledOverride = false;
              private boolean mIsDone = false;
              
              // The task starts as soon as this future is constructed, because executeOnExecutor
              // is called in the field initializer. It runs on the request's executor, or on the
              // shared pool when that is null.
              private final CommunicatorAsyncTask<Void, Void, T> mTask = new CommunicatorAsyncTask<Void, Void, T>() {
                
                @Override
                protected T doInBackground(final Void ... args) {
                  listeners.onBeforeDoInBackground();
                  
                  log(TAG, "new request to: " + httpRequest.getURI().toString(), Log.INFO, null);
                  
                  // When the request ignores cookies, cookie handling is switched off for this
                  // request only; an explicit cookie string is still sent as a Cookie header.
                  if (requestData.ignoreCookies()) {
                    httpRequest.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.IGNORE_COOKIES);
                  }
                  
                  if (!TextUtils.isEmpty(requestData.getCookieString())) {
                    httpRequest.addHeader(new BasicHeader("Cookie", requestData.getCookieString()));
                  }
                  
                  try {
                    final HttpResponse response = mHttpClient.execute(request);
                    
                    final T ret = parser.parse(request, response);
                    // The HTTP status code is copied into the parsed response; a null response or
                    // a null parse result skips this.
                    if (response != null && ret != null) {
                      ret.setStatusCode(response.getStatusLine().getStatusCode());
                    } 
                    return ret;
                    
                  } catch (ClientProtocolException e) {
                    ex = e;
                  } catch (IOException e) {
                    ex = e;
                  }
                  
                  return null;
                }
                
                @Override
                protected void onPostExecute(final T result) {
                  // mIsDone is set first, so isDone already reports true while the listeners run.
                  mIsDone = true;
                  
                  super.onPostExecute(result);
                  
                  // A null result with no stored error becomes an ApiException, so listeners
                  // receive either a response or an error. Errors are reported even when
                  // isFromCache is true.
                  if(result == null && ex == null)
                    ex = new ApiException("Response was empty.");
                  
                  if(ex != null) {
                    listeners.onError(ex, request);
                  } else {
                    // Each response that reports isOk is cached with the request's max age and max
                    // read age. The disk cache always receives it; the memory cache receives it
                    // only when the request asks for that.
                    if (result.isOk()) {
                      if (request.storeInMemCache()) {
                        mMemCache.put(requestData, result, cacheMaxAgeMillis, cacheMaxReadAgeMillis);
                      }
                      mDiskCache.put(requestData, result, cacheMaxAgeMillis, cacheMaxReadAgeMillis);
                    }
                    
                    if (!isFromCache) {
                      listeners.onResponse(result, request);
                    }
                  }
                }
                
                @Override
                protected void onCancelled() {
                  super.onCancelled();
                  
                  // If the stored error is an OperationCanceledException, its cause is reported
                  // instead. When that cause is null, or when no error was stored, ex itself is
                  // passed on, and it may be null.
                  Throwable cause = ex;
                  if (cause != null && cause instanceof OperationCanceledException) {
                    cause = cause.getCause();
                  }
                  if (cause == null) {
                    cause = ex;
                  }
                  
                  if (!isFromCache) {
                    listeners.onCancelled(cause, request);
                  }
                }
                
              }.executeOnExecutor(executor == null ? mExecutor : executor);
              
              @Override
              public boolean cancel(final boolean mayInterruptIfRunning) {
                // Set before anything else, so isCancelled and isDone report cancellation even if
                // the task has already finished and mTask.cancel returns false.
                mIsCancelledOverride = true;
                
                try {
                  if(httpRequest != null) {
                    // The abort runs on a separate thread, so cancel returns without waiting for
                    // it; any exception thrown by abort on that thread is ignored.
                    final Thread thread = new Thread() {
                      @Override
                      public void run() {
                        try {
                          httpRequest.abort();
                        } catch(final Exception e) {} 
                      }
                    };
                    thread.start();
                  }
                } catch (final UnsupportedOperationException e1) {
                  log(TAG, "Exception aborting request", Log.ERROR, e1);
                }
                return mTask.cancel(mayInterruptIfRunning);
              }
              
              @Override
              public T get() throws InterruptedException, ExecutionException {
                // Blocks until the task finishes. A stored protocol or I/O error is rethrown
                // wrapped in ExecutionException instead of returning the task's null result.
                final T ret = mTask.get();
                
                if(ex != null) {
                  throw new ExecutionException(ex);
                }
                
                return ret;
              }
              
              @Override
              public T get(final long timeout, 
                           final TimeUnit unit) throws InterruptedException, 
                                                             ExecutionException, 
                                                             TimeoutException {
                final T ret = mTask.get(timeout, unit);
                
                if(ex != null) {
                  throw new ExecutionException(ex);
                }
                
                return ret;
              }

              @Override
              public boolean isCancelled() {
                return mTask.isCancelled() || mIsCancelledOverride;
              }
              
              @Override
              public boolean isDone() {
                // Cancellation counts as done. Otherwise the future is done once onPostExecute has
                // run or the task reports FINISHED.
                return isCancelled() || (!mIsCancelledOverride && (mIsDone || CommunicatorAsyncTask.Status.FINISHED.equals(mTask.getStatus())));
              }
            };
          }
        };
        
        // The future, and the task it starts, is always created on the main thread. Other threads
        // post the creation there and wait, giving up mFuturesLock, until it finishes.
        if (Looper.myLooper() == Looper.getMainLooper()) {
          // On the main thread the future is created directly. If creation throws, a DummyFuture
          // is recorded instead, and the error goes to the listeners unless a cached response was
          // already delivered.
          try {
            returnHolder.ret = callableFuture.call();
          } catch (Exception e) {
            returnHolder.ret = new DummyFuture<T>(request);
            if(!isFromCache) {
              listeners.onError(e, request);
            }
          }
          
          // Recorded so that later equal requests can join it. When a cached future exists, that
          // is still what this call returns.
          mFutures.put(request, returnHolder.ret);
          cacheFuture = cacheFuture == null ? returnHolder.ret : cacheFuture;
          
        } else {
          
          class FutureHolder {
            RequestFuture<T> future = null;
            Throwable failure = null;
          }
          final FutureHolder futureHolder = new FutureHolder();
          // The semaphore starts at zero, so the wait below lasts until the handler has run.
          final Semaphore semaphore = new  Semaphore(0);
          new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
              try {
                futureHolder.future = callableFuture.call();
              } catch (Exception e) {
                futureHolder.failure = e;
              }
              // The release and notifyAll happen under mFuturesLock, which the waiting thread
              // gives up only inside wait. So the wakeup cannot fall between its failed tryAcquire
              // and its wait.
              synchronized (mFuturesLock) {
                semaphore.release();
                mFuturesLock.notifyAll();
              }
            }
          }.sendEmptyMessage(0);
          
          try {
            // Looping on tryAcquire means that a wakeup not caused by this handler, such as a
            // spurious one or a notifyAll for another request, just leads to another wait.
            while (!semaphore.tryAcquire()) {
              mFuturesLock.wait();
            }
          } catch (InterruptedException e) {
            futureHolder.failure = e;
          }
          
          returnHolder.ret = new DummyFuture<T>(request);
          // A null future means creation on the main thread failed or the wait was interrupted; a
          // DummyFuture is then recorded and returned instead.
          if (futureHolder.future == null) {
            returnHolder.ret = new DummyFuture<T>(request);
          } else {
            returnHolder.ret = futureHolder.future;
          }
          
          if(futureHolder.failure != null) {
            // Creating the future on the main thread failed, or waiting for it was interrupted.
            if(!isFromCache) {
              listeners.onError(futureHolder.failure, request);
            }
          }
          
          mFutures.put(request, returnHolder.ret);
          cacheFuture = cacheFuture == null ? returnHolder.ret : cacheFuture;
        }
      }
    }
    
    return cacheFuture;
  }
  
  private void log(final Object context, final String text) {
    log(context, text, Log.DEBUG, null);
  }
  
  /**
   * Does nothing unless logging was enabled in the constructor. When a throwable is given, its
   * stack trace is appended to the message on a new line.
   */
  private void log(final Object context, final String text, final int logType, final Throwable e) {
    if(mLoggingEnabled) {
      String fullText = text;
      if(e != null) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        fullText = text + '\n' + sw.toString();
      }
      
      // The tag is either given directly, or taken from the simple name of a class or object
      final String tag = context instanceof String ? (String) context
          : context instanceof Class ? ((Class<?>) context).getSimpleName() : context.getClass().getSimpleName();
      Log.println(logType, tag, fullText);
    }
  }
  
  /**
   * Protected class that implements RequestFuture, but does not do anything and don't ever return anything.
   */
  class DummyFuture<T> extends RequestFuture<T> {

    /**
     * Returned when the real future could not be created. It reports cancelled and so done, so the
     * next equal request starts a new one, and get() always returns null.
     */
    protected DummyFuture(Request<T> requestData) {
      super(requestData);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
      return true;
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
      return null;
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException,
        ExecutionException, TimeoutException {
      return null;
    }

    @Override
    public boolean isCancelled() {
      return true;
    }

    @Override
    public boolean isDone() {
      return true;
    }
  }
  
}
