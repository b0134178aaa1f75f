/*
 * Wraps one MyObject so it is written and read through Externalizable; both methods delegate to
 * writeObject and readObject on the stream, and reading casts the result to MyObject.
 */
package com.ibm.faces20.portlet.handlers.cdi;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * The EncodeDecode class implements Externalizable to persist conversation objects.
 */
public class EncodeDecode implements Externalizable  {

	private MyObject obj;
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		obj = (MyObject)in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(obj);
	}
	
	public void setObject(MyObject obj) {
		this.obj = obj;
	}
	
	public MyObject getObject() {
		return obj;
	}

}
