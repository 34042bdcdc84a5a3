package com.quaralia.core.utils.hadoop;

import com.alibaba.fastjson.JSONObject;

/**
 * @Describe Kafka Connect集群 Rest Api操作帮助类 <br>
 * <p>
 */
public class EpointKafkaConnectorRestApiUtil
{
    private String restApiUrl;

    public EpointKafkaConnectorRestApiUtil(String restApiUrl) {
        this.restApiUrl = restApiUrl;
    }

    /** Get a list of active connectors. */
    public String getConnectors()
    {
        // Each call opens its own client and closes it on return, so no connection is shared
        // between calls or threads.
        try (EpointHttpClient httpClient = new EpointHttpClient())
        {
            String path = fullRestApiUrl("/connectors");
            return httpClient.Get(path).toString();
        }
    }

    /** Creates a new connector using the given configuration. */
    public String createConnector(String name, JSONObject configs)
    {
        try (EpointHttpClient httpClient = new EpointHttpClient())
        {
            // configs is sent as the whole request body, so it has to hold the connector name
            // together with its "config" object, as Kafka Connect expects.
            String path = fullRestApiUrl("/connectors");
            return httpClient.Post(path, configs).toString();
        }
    }

    /** Get information about the connector. */
    public String getConnector(String name)
    {
        try (EpointHttpClient httpClient = new EpointHttpClient())
        {
            String path = fullRestApiUrl("/connectors/%s", name);
            return httpClient.Get(path).toString();
        }
    }

    /** Get the configuration parameters for a specific connector. */
    public String getConnectorConfig(String name)
    {
        try (EpointHttpClient httpClient = new EpointHttpClient())
        {
            String path = fullRestApiUrl("/connectors/%s/config", name);
            return httpClient.Get(path).toString();
        }
    }

    /** Update the configuration parameters for a specific connector. */
    public String updateConnectorConfig(String name, JSONObject configs)
    {
        try (EpointHttpClient httpClient = new EpointHttpClient())
        {
            String path = fullRestApiUrl("/connectors/%s/config", name);
            return httpClient.Put(path, configs).toString();
        }
    }

    /** Get current status of the connector, including if it is running, failed, paused, etc., which worker it is assigned to, error information if it has failed, and the state of all its tasks. */
    public String getConnectorStatus(String name)
    {
        try (EpointHttpClient httpClient = new EpointHttpClient())
        {
            String path = fullRestApiUrl("/connectors/%s/status", name);
            return httpClient.Get(path).toString();
        }
    }

    /** Get a list of tasks currently running for the connector. */
    public String getConnectorTasks(String name)
    {
        try (EpointHttpClient httpClient = new EpointHttpClient())
        {
            String path = fullRestApiUrl("/connectors/%s/tasks", name);
            return httpClient.Get(path).toString();
        }
    }

    /** Get current status of the task, including if it is running, failed, paused, etc., which worker it is assigned to, error information if it has failed. */
    public String getConnectorTaskStatus(String name, String taskId)
    {
        try (EpointHttpClient httpClient = new EpointHttpClient())
        {
            String path = fullRestApiUrl("/connectors/%s/tasks/%s/status", name, taskId);
            return httpClient.Get(path).toString();
        }
    }

    /** Pause the connector and its tasks, which stops message processing until the connector is resumed. This call asynchronous and may take some time to process. */
    public String pauseConnector(String name)
    {
        try (EpointHttpClient httpClient = new EpointHttpClient())
        {
            String path = fullRestApiUrl("/connectors/%s/pause", name);
            // The cast picks the JSONObject overload of Put. Pause sends no body.
            return httpClient.Put(path, (JSONObject) null).toString();
        }
    }

    /** Resume a paused connector. This call asynchronous and may take some time to process. */
    public String resumeConnector(String name)
    {
        try (EpointHttpClient httpClient = new EpointHttpClient())
        {
            String path = fullRestApiUrl("/connectors/%s/resume", name);
            return httpClient.Put(path, (JSONObject) null).toString();
        }
    }

    /** Restart the connector. This call asynchronous and may take some time to process. */
    public String restartConnector(String name)
    {
        try (EpointHttpClient httpClient = new EpointHttpClient())
        {
            String path = fullRestApiUrl("/connectors/%s/restart", name);
            // Restart is a POST while pause and resume are PUT, matching the Kafka Connect REST
            // API.
            return httpClient.Post(path, (JSONObject) null).toString();
        }
    }

    /**
     * Restarts one task of the connector. taskId is the task's number as listed by
     * getConnectorTasks.
     */
    public String restartConnectorTask(String name, String taskId)
    {
        try (EpointHttpClient httpClient = new EpointHttpClient())
        {
            String path = fullRestApiUrl("/connectors/%s/tasks/%s/restart", name, taskId);
            return httpClient.Post(path, (JSONObject) null).toString();
        }
    }

    public String deleteConnector(String name){
        try (EpointHttpClient httpClient = new EpointHttpClient())
        {
            String path = fullRestApiUrl("/connectors/%s", name);
            return httpClient.Delete(path).toString();
        }
    }

    private String fullRestApiUrl(String path, Object... args)
    {
        return String.format(restApiUrl + path, args);
    }

}
