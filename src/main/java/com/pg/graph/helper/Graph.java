/*
 * Keeps one process-wide Graph client whose HTTP client calls back into this object for a bearer
 * token on each request. getInstance builds the client lazily under a lock. The constructor reads
 * the service root from the settings at that moment, so later setting changes do not move an
 * existing client. Tokens come from the client-credentials grant and are cached until their expiry
 * time has passed, and every call until then reuses the cached token.
 */
package com.pg.graph.helper;

import java.net.URL;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import com.microsoft.aad.adal4j.AuthenticationContext;
import com.microsoft.aad.adal4j.AuthenticationResult;
import com.microsoft.aad.adal4j.ClientCredential;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.httpcore.HttpClients;
import com.microsoft.graph.requests.GraphServiceClient;
import com.pg.helper.constant.PCHelperConstant;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// holds the Graph client and its http client, both signed in as the Graph app of the settings
public class Graph implements IAuthenticationProvider {

	private static Logger logger = LogManager.getLogger(Graph.class);

	private static Graph instance;

	/**
	 * Single worker thread on which adal4j runs the token requests.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	private final OkHttpClient okHttpClient;

	private final GraphServiceClient<Request> graphClient;

	private AuthenticationResult token;

	private Graph() {
		// Passing this as the provider means every request sent through either client gets its
		// token from getAuthorizationTokenAsync below.
		okHttpClient = HttpClients.createDefault(this);
		graphClient = GraphServiceClient.builder().httpClient(okHttpClient).buildClient();
		graphClient.setServiceRoot(PCHelperConstant.getServiceRoot() + "/v1.0");
	}

	public static synchronized Graph getInstance() {
		if (instance == null) {
			instance = new Graph();
		}
		return instance;
	}

	public GraphServiceClient<Request> getGraphClient() {
		return graphClient;
	}

	public OkHttpClient getOkHttpClient() {
		return okHttpClient;
	}

	/**
	 * synchronized so concurrent requests share one refresh of the cached token instead of each
	 * fetching its own.
	 */
	@Override
	public synchronized CompletableFuture<String> getAuthorizationTokenAsync(URL requestUrl) {
		try {
			// A refresh happens only once the expiry date is already past, so a token a few
			// seconds from expiry is still sent as is.
			if (token == null || token.getExpiresOnDate().before(new Date())) {
				AuthenticationContext context = new AuthenticationContext(
						PCHelperConstant.getAuthority() + PCHelperConstant.getSetting("graph.tenant.id"), false, executor);
				ClientCredential credential = new ClientCredential(PCHelperConstant.getSetting("graph.client.id"),
						PCHelperConstant.getSetting("graph.client.secret"));
				// The resource asked for is the service root itself. get waits at most 30 seconds,
				// and a timeout lands in the catch below like any other failure, leaving the
				// previous token in the field.
				token = context.acquireToken(PCHelperConstant.getServiceRoot(), credential, null).get(30, TimeUnit.SECONDS);
				logger.debug("...graph access token received ....");
			}
			return CompletableFuture.completedFuture(token.getAccessToken());
		} catch (Exception e) {
			logger.error("...error getting graph access token ...." + e.getMessage());
			// Failure is reported through the future rather than thrown, so the caller's request
			// fails when it awaits the token.
			return CompletableFuture.failedFuture(e);
		}
	}
}
