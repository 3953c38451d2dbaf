/*
 * Unchecked exception that the ZooKeeper proxy and utilities throw for authentication, quorum and
 * namespace setup failures; it can carry a message, a cause, or both.
 */
package com.huawei.guardian.common;

public class GuardianZookeeperException extends RuntimeException {
	private static final long serialVersionUID = -5733752774954479176L;

	public GuardianZookeeperException() {
		super();
	}

	public GuardianZookeeperException(String defaultDetail_) {
		super(defaultDetail_);
	}
	
	public GuardianZookeeperException(String defaultDetail_, Throwable cause) {
		super(defaultDetail_, cause);
	}
	
	public GuardianZookeeperException(Throwable cause) {
		super(cause);
	}
}
