package com.melvaza.hopi;

/**
 * this class implements a "timeout for write" mechanism for HOPI.
 *
 * one thread is created. this thread will wait on two conditions:
 * 1) a specific amount of time elapsed, and
 * 2) a timer was activated (ie, a write was performed).
 * if both conditions are true, the HOPI channel is closed. otherwise, if the timer
 * is turned off for a given period of time, the thread will go back to sleep.
 *
 */
public class HopiWriteTimer extends Thread
{
    /* package */ HopiWriteTimer pred_, succ_;
    int granularity_, timeout_, elapsed_, is_timing_;
    boolean continue_timer_ = true;
    HopiChannel hchan_;

    public void dispose(){
	continue_timer_ = false;
    }

    public boolean isDisposed(){
	return !continue_timer_;
    }

    /**
     * create a write timer.
     * @param timeout_ms the timeout, in ms
     * @param granularity_ms the granularity of the timer, in ms - large values indicated less CPU usage.
     */
    public HopiWriteTimer(int timeout_ms,int granularity_ms)
    {
	  timeout_         = timeout_ms;
	  granularity_ = granularity_ms;
	  is_timing_     = 0;
	  setDaemon(true);
	  start();
    }

    /**
     * indicate to the timer that a write operation has been initiated for this HOPI channel.
     * @param hchan the HOPI channel
     */
    public synchronized void setWriteTimeout(HopiChannel hchan)
    {
        hchan_     = hchan;
	  elapsed_ = 0;
        is_timing_ = 1;
    }

    /**
     * indicate to the timer that a write is now complete.
     */
    public void cancelWriteTimeout()
    {
	  is_timing_ = 0;
    }

    /**
     * the thread loop.
     */
    public void run()
    {
        while (continue_timer_){
            try{
                Thread.sleep(granularity_);
            }
            catch (InterruptedException e){
                continue;
            }

            if (is_timing_ == 0)
	            continue;
            synchronized(this){
            	elapsed_ += granularity_;
                if(elapsed_ >= timeout_){
                	is_timing_ = 0;
                	hchan_.close();
	            }
            }
        }
    }
}
