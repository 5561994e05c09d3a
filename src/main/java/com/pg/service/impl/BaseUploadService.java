package com.pg.service.impl;

// common base of the upload services; MSServiceImpl needs nothing from it yet
public abstract class BaseUploadService {
}
