/*
 * Unchecked exception that carries only a message, visible inside the task package.
 */
package com.up72.childrendub.task;

class ResultException extends RuntimeException{

    ResultException(String msg) {
        super(msg);
    }

}
