/*
 * Adds HTTP basic credentials to the REST client that JanusGraph builds for its Elasticsearch
 * index backend. JanusGraph constructs it with the configured argument array and then calls
 * customizeHttpClient on the client builder.
 */
package com.quaralia.core.utils.hadoop;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.janusgraph.diskstorage.es.rest.util.RestClientAuthenticatorBase;

/**
 * JanusGraph访问带基本认证的Elasticsearch（如CSS）时的自定义认证类，
 * 由 index.search.elasticsearch.http.auth.custom.authenticator-args 传入"用户名,密码"
 */
public class CssCustomAuthenticator extends RestClientAuthenticatorBase
{
    private final String username;

    private final String password;

    public CssCustomAuthenticator(String[] args) {
        // Missing arguments become empty strings instead of throwing, so a single argument gives a
        // user with an empty password.
        this.username = args.length > 0 ? args[0] : "";
        this.password = args.length > 1 ? args[1] : "";
    }

    @Override
    public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpClientBuilder) {
        CredentialsProvider provider = new BasicCredentialsProvider();
        // AuthScope.ANY offers the credentials to every host and realm the client talks to.
        provider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
        // 证书由JVM信任库校验（javax.net.ssl.trustStore）
        return httpClientBuilder.setDefaultCredentialsProvider(provider).useSystemProperties();
    }
}
