package com.ellazo.eds.dc.messages;

import com.ellazo.eds.dc.ElDCMessageException;

/**
 * ParametersMessage
 * 
 */
public class ElDCParametersMessage extends ElDCBaseMessage {
	/**
	 * 메시지의 기본 생성자
	 */
	public ElDCParametersMessage() {
		super();
	}
	
	/**
	 * ElDCMessage로부터 서브 클래스를 생성하는 생성자
	 * @param originalMessage	생성한 서브 클래스 인스턴스에 복사할 원본 ElDCMessage 인스턴스
	 */
	public ElDCParametersMessage( ElDCBaseMessage originalMessage ) {
		super(originalMessage);
	}
	
	/**
	 * Type ID for this message class.
	 */
	@Override
	protected String getMessageTypeID() { return "Message.Pars"; }

	/**
	 * This class has no fields of its own, so the parent copy is the whole copy.
	 */
	public void assign(final ElDCBaseMessage source) throws ElDCMessageException {
		if ((source instanceof ElDCParametersMessage) == false)
			throw new ElDCMessageException(String.format("Cannot assign an object of class %s to an object of class %s", source.getClass().getName(), this.getClass().getName()));
		
		// 부모 클래스의 멤버 변수를 모두 복사한다.
		super.assign(source);
		
		return;
	}
	
	public void clear() {
		super.clear();
	}
	
	/**
	 * The assign type check always passes, because this is an ElDCParametersMessage. A subclass
	 * still yields a plain ElDCParametersMessage.
	 */
	public ElDCBaseMessage clone() {
		ElDCBaseMessage newMessage = new ElDCParametersMessage();
		try {
			newMessage.assign(this);
		} catch (ElDCMessageException e) {
		}
		return newMessage;
	}
}
