/*
 * Empty interface for presenter types; it declares no methods.
 */
package com.up72.childrendub.base;

public interface BasePresenter {
}
