package app.pattern;

import android.os.Message;

/**
 * 별도의 스레드에서 실행 후 결과를 UI 스레드에 전달하는 Command.
 *
 * Command.execute() 함수에서 별도의 스레드를 실행한다.
 * handleCommand()는 별도의 스레드에서 실행되는 함수. 전달할 데이터는 별도의 멤버변수를 통해서 전달한다.
 */
public abstract class ThreadCommand extends SimpleCommand implements Runnable {
    protected int fireCommandId;
	protected Thread thread;
	protected boolean cancelled;

    public ThreadCommand() {
        super();
        // Taken at construction and used as the message what, so handleCommandMessage reacts only
        // to this command's completion message.
        fireCommandId = getCommandId();
        thread = null;
        cancelled = false;
    }
    
    @Override
    public void execute() {
    	thread = new Thread(this);
    	thread.start();
    }
    
    @Override
	public void cancel() {
    	// 결과를 통보하지 않도록 cancelled를 설정하고 스레드가 끝날 때까지 기다린다.
    	
    	if (thread == null || cancelled)
    		return;
    	
    	// The flag is set under the same lock that handleCommandMessage checks, so Fire() either
    	// runs before the cancel takes hold or not at all.
    	synchronized (this) {
    		cancelled = true;
    	}
    	
    	try {
    		// Blocks the caller until handleCommand() returns.
    		thread.join();
    	} catch (InterruptedException e) {
    		e.printStackTrace();
    	}
    	
    	thread = null;
    }
    
    @Override
    public void run() {
    	handleCommand();
    	
    	// 처리후 다시 UI 스레드로 복귀하여 결과 호출
    	Message msg = obtainCommandMessage(fireCommandId, 0, 0);
    	// Posted to the thread that owns commandHandler, where Fire() is called.
    	sendMessage(msg, 0);
    }
    
    /**
     * 스레드 내에서 수행할 작업. 별도의 스레드로 실행된다.
     */
    public abstract void handleCommand();
    
    @Override
    public void handleCommandMessage(Message msg) {
    	if (msg.what == fireCommandId) {
    		synchronized (this) {
    			if (cancelled) {
    				return;
    			}
    			
    			Fire();
    		}
    	}
    }
    
    public boolean isCancelled() {
    	return cancelled;
    }
}
