/*
 * Wraps an injected Graph client so callers reach users, drives and sites through one object. Only
 * getUser sends a request. The other methods return request builders that send nothing until the
 * caller builds and runs a request.
 */
package com.pg.service;

import com.microsoft.graph.models.User;
import com.microsoft.graph.requests.DriveRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.SiteRequestBuilder;
import com.microsoft.graph.requests.UserCollectionRequestBuilder;
import com.microsoft.graph.requests.UserRequestBuilder;

import okhttp3.Request;

import org.springframework.beans.factory.annotation.Autowired;

public class GraphService {


    private final GraphServiceClient<Request> graphClient;

    @Autowired
    public GraphService(GraphServiceClient<Request> graphClient) {
        this.graphClient = graphClient;
    }

    /**
     * Issues a blocking GET for the given user id and returns the parsed User.
     */
    public User getUser(String userId) {
        return graphClient.users(userId)
                .buildRequest()
                .get();
    }

    public UserRequestBuilder users(String userId) {
        return graphClient.users(userId);
    }

    public UserCollectionRequestBuilder users() {
        return graphClient.users();
    }

    public DriveRequestBuilder drives(String driveId) {
        return graphClient.drives(driveId);
    }

    public SiteRequestBuilder sites(String siteId) {
        return graphClient.sites(siteId);
    }
}
