/*
 * A callback that receives one value of type T when an action completes.
 */
package com.fenvabex.utils.permission;

public interface Action<T> {

    void onAction(T data);
}
