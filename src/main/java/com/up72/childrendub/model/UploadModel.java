package com.up72.childrendub.model;

/**
 * 上传结果，与 UpModel 同一接口的返回
 */
public class UploadModel extends UpModel {
}
