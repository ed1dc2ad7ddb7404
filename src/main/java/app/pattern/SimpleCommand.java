/*
 * Base for commands that report completion to one listener: set data, tag and listener, run the
 * command, then Fire hands the command itself to the listener, which reads getErrorCode (0 unless
 * a subclass set a code). A static Handler shared by all instances carries messages back to the
 * command that built them, so subclasses schedule work with obtainCommandMessage and sendMessage
 * and receive it in handleCommandMessage.
 */
package app.pattern;

import android.os.Handler;
import android.os.Message;

/**
 * 가장 기본적으로 사용할수 있는 Command base class
 * Command의 결과가 성공인지, 실패인지는 Fire후에 getErrorCode() 함수로 알수 있다.
 */
public abstract class SimpleCommand implements Command {
    protected OnCommandCompletedListener onCommandCompletedListener;
    protected Object data;
	protected int tag;
    protected int errorCode;
    
    public SimpleCommand() {
		super();
        data = null;
        tag = 0;
        errorCode = 0;
	}
    
	public void setOnCommandResult(OnCommandCompletedListener listener) {
		this.onCommandCompletedListener = listener;
	}
	
	@Override
	public int getErrorCode() {
		return errorCode;
	}

    public void Fire() {
        if (onCommandCompletedListener!=null)
            onCommandCompletedListener.onCommandCompleted(this);
    }

    @Override
    public int getTag() {
        return tag;
    }

    @Override
    public void setTag(int tag) {
        this.tag = tag;
    }
    
    @Override
	public Object getData() {
		return data;
	}
	
	@Override
	public void setData(Object data) {
		this.data = data;
	}
    
    /////////////////////////////////////////////////////////////////////////////////////////////
    // Command에서 딜레이 처리용
	//
	static Handler commandHandler = new Handler() {
		// msg.obj must be the sending SimpleCommand, which obtainCommandMessage guarantees; a
		// message built any other way would fail this cast.
		public void handleMessage(Message msg) {
			((SimpleCommand)msg.obj).handleCommandMessage(msg);
		}
	};
	
	static int lastCommandId = 0;
	
	/**
	 * 고유의 commandId를 반환한다. Message를 직접 처리하는 commandMessage용으로 사용한다.
	 */
    protected static synchronized int getCommandId() {
    	// Shared by all commands and synchronized, so concurrent callers never receive the same
    	// id.
    	lastCommandId++;
    	return lastCommandId;
    }
    
    protected Message obtainCommandMessage(int what, int arg1, int arg2) {
    	Message msg = commandHandler.obtainMessage(what, arg1, arg2, this);
    	return msg;
    }
	
	protected void sendMessage(Message msg, long delay) {
		if (delay>0)
			commandHandler.sendMessageDelayed(msg, delay);
		else
			commandHandler.sendMessage(msg);
	}

    protected void removeCommandMessage(int msgId) {
        // Removes every pending message with this what on the shared handler, whichever command
        // posted it, so pass an id from getCommandId.
        commandHandler.removeMessages(msgId);
    }

    /**
	 * commandHandler로 전달된 message를 처리한다.  이 함수를 재정의해서 처리하면 된다.
     * 
     * @param msg
	 */
	void handleCommandMessage(Message msg) {
		
	}
}
