package com.brisaria.whirlpoolmt.app;

/**
 * Interface used to run the class as background process
 *
 */
public interface ExecuteWithAsync {
	public abstract void goAsync(Object... params);
}
