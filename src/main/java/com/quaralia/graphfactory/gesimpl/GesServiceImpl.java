/*
 * Implements the EpointGraph operations against a remote graph service over HTTP: each write and
 * query becomes a JSON POST through HttpGesClient.doPost, sent with the graph name given to the
 * constructor. Vertices are addressed by the id label + "_" + name, built the same way in
 * upsertNodes, dropNodes, upsertEdges and dropEdge, so edges point at vertices written here.
 * upsertNodes first runs a gremlin lookup per vertex to split them into adds and updates.
 * Lifecycle, index and single-key schema methods do nothing, and getGraph and buildIndex return
 * null.
 */
package com.quaralia.graphfactory.gesimpl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.hadoop.ConstantVal;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.graphfactory.EpointGraph;
import com.quaralia.graphfactory.domain.NewEdge;
import com.quaralia.graphfactory.domain.NewNode;
import com.quaralia.graphfactory.domain.NewProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.janusgraph.core.JanusGraph;

/**
 * huawei GES图操作实现类
 */
public class GesServiceImpl implements EpointGraph {
	
	private static Logger logger = Logger.getLogger(GesServiceImpl.class);
	/**
	 * Sent with every request to pick the target graph; fixed at construction.
	 */
	private String graphName = "";


	public GesServiceImpl(String graphName) {
		this.graphName = graphName;
	}
	@Override
	public void openGraph() {
		// 华为端已经处于mount状态
	}

	@Override
	public void closeGraph() {
		// 本方法为了迎合其他图库，为了防止单个图库请求量过大，图库操作完毕应该stop，在huawei端不需要
	}

	@Override
	public void dropGraph() {
		// 需要api
	}

	@Override
	public void createNodeLabel(String vertexLabel) {
		// 编写的api中只包含了点属性的操作，在华为中此操作与edgelabel操作为同一个api
		// 批量点属性操作
	}

	@Override
	public void createEdgeLabel(String edgeLabel, int edgeType) {
		//华为图库的edge并不像ES中那样编辑其类型，在es中有单向与双向之分
	}

	@Override
	public void createPropertyKey(List<NewProperty> lstsPropertyKey) {
		// 需要个批量label与属性的api
		for (NewProperty property:lstsPropertyKey) {
			// Built fresh for each NewProperty, so each label is created by its own POST to
			// /schema/labels.
			Map<String,Object> params = new HashMap<>();
			params.put("name", property.getNodeLabel());
			JSONArray jsonarray = new JSONArray();
			List<Map<String,Object>> maps = property.getProps();
			// 华为图库中的此编号常作为索引使用，所以需要手动添加一个
			boolean hasvguid = false;
			// Each property map is rewritten in place, so the caller's NewProperty holds the
			// converted strings afterwards. Only the values of keys already present are replaced,
			// so the key set being iterated does not change.
			for (Map<String,Object> re:maps) {
				JSONObject obj = new JSONObject();
				for (String key:re.keySet()) {
					if ("cardinality".equals(key)) {
						String propType;
						// Cardinality arrives as a number or its text: 1 gives list, 2 gives set
						// and anything else gives single, so "2" becomes "set". Text that is not
						// an integer throws NumberFormatException.
						switch (Integer.parseInt(re.get(key).toString())) {
						case 1:
							propType = "list";
							break;
						case 2:
							propType = "set";
							break;
						default:
							propType = "single";
							break;
						}
						re.put(key, propType);
					}else if ("dataType".equals(key)) {
						//数据属性的对比，Java类型转换为GES类型名
						String dataTypeName = ((Class<?>)re.get(key)).getName();
						String gesDataType = "";
						// The value must be a Class, and its name picks the type string:
						// java.lang.Long gives long, Short gives char, and any class not listed,
						// such as BigDecimal, falls back to string.
						switch (dataTypeName) {
						case "java.lang.Boolean" : gesDataType = "bool";break;
						case "java.util.Date":
							gesDataType = "date";
							break;
						case "java.lang.Short":
							gesDataType = "char";
							break;
						case "java.lang.Float":
							gesDataType = "float";
							break;
						case "java.lang.Integer":
							gesDataType = "int";
							break;
						case "java.lang.Double":
							gesDataType = "double";
							break;
						case "java.lang.Long":
							gesDataType = "long";
							break;
						case "java.lang.String":
							gesDataType = "string";
							break;
						default:
							gesDataType = "string";
							break;
						}
						re.put(key, gesDataType);
					}else if ("name".equals(key)) {
						//属性名与请求编码一致时不再另外添加
						if ((property.getNodeLabel()+"_"+ConstantVal.VGUID).equals(re.get(key).toString())) {
							// Finding a property already named label + "_" + ConstantVal.VGUID
							// stops the extra id property from being appended below; the name
							// itself is sent unchanged.
							hasvguid = true;
						}
						
					}else {
						// Every other value is sent as its toString text, so a null value here
						// throws NullPointerException.
						re.put(key, re.get(key).toString());
					}
				}
				
				obj.put("property", re);
				jsonarray.add(obj);
			}
			// Without such a property, a single-cardinality string property named label + "_" +
			// ConstantVal.VGUID is added, matching the key that upsertNodes fills with each new
			// vertex id.
			if (!hasvguid) {
				JSONObject objnew = new JSONObject();
				Record renew = new Record();
				renew.put("name", property.getNodeLabel()+"_"+ConstantVal.VGUID);
				renew.put("cardinality", "single");
				renew.put("dataType", "string");
				objnew.put("property", renew);
				jsonarray.add(objnew);
			}
			params.put("properties", jsonarray);
			logger.debug("createBatchPropertyKey请求参数:"+JsonUtil.objectToJson(params));
			// The response text is logged and not inspected, so the next label is sent whatever it
			// contains.
			String result = HttpGesClient.doPost("/schema/labels", JsonUtil.objectToJson(params), graphName);
			// 直接打印返回值
			logger.info(property.getNodeLabel()+" 调用createBatchPropertyKey"+"创建label以及属性返回值为:"+ result);	
		}
		
	}

	@Override
	public void createJgPropertyKey(String propertyKey, Class<?> dataType, int propType) {
		//在华为中与createPropertyKey为相同的操作
	}

	@Override
	public String buildIndex(String indexName, String propertyKey, int labelType, int strType, String labelName,
			boolean unique) {
		// 华为端不支持此种索引创建
		return null;
	}

	@Override
	public List<Record> queryNodeLabel() {
		//获取点标签
		List<Record> records = new ArrayList<>();
		// Lists each distinct vertex label. The answer is read from data.results in the raw
		// response, and each entry becomes a Record under name.
		String gremlin = "g.V().label().dedup()";
		List<Object> lsts = gremlin(gremlin);
		if (lsts!=null&&lsts.size()>0) {
			String result = lsts.get(0).toString();
			JSONObject obj = JSON.parseObject(result);
			JSONObject objdata = JSON.parseObject(obj.getString("data"));
			JSONArray jarray = JSON.parseArray(objdata.getString("results"));
			for (int i=0;i<jarray.size();i++) {
				Record re = new Record();
				re.put("name", jarray.get(i));
				records.add(re);
			}
		}
		
		
		return records;
	}

	@Override
	public List<Record> queryEdgeLabel() {
		// 获取边标签
		List<Record> records = new ArrayList<>();
		// Same parsing as queryNodeLabel, over edges.
		String gremlin = "g.E().label().dedup()";
		List<Object> lsts = gremlin(gremlin);
		if (lsts!=null&&lsts.size()>0) {
			String result = lsts.get(0).toString();
			JSONObject obj = JSON.parseObject(result);
			JSONObject objdata = JSON.parseObject(obj.getString("data"));
			JSONArray jarray = JSON.parseArray(objdata.getString("results"));
			for (int i=0;i<jarray.size();i++) {
				Record re = new Record();
				re.put("name", jarray.get(i));
				records.add(re);
			}
		}
		return records;
	}

	@Override
	public void upsertNodes(List<NewNode> vertexList) {
		List<NewNode> lstupdates = new ArrayList<>();
		List<NewNode> lstadds = new ArrayList<>();
		for (NewNode vertex : vertexList) {
			// Ids are label + "_" + name, so label person and name Tom give person_Tom; the node's
			// vertexID is not used.
			String vertexId = vertex.getVertexLabel() + "_" + vertex.getVertexName();
			// 转义引号，避免拼接进gremlin语句时被注入
			String query = "g.V('" + vertexId.replace("\\", "\\\\").replace("'", "\\'") + "')";
			List<Object> lsts = gremlin(query);
			if (lsts !=null && lsts.size()>0) {
				//查询结果怕不止是一个
				String result = lsts.get(0).toString();
				// One gremlin round trip per vertex. A data object holding a vertices key counts
				// as existing and goes to the update batch; otherwise the vertex goes to the add
				// batch.
				JSONObject obj = JSON.parseObject(result);
				JSONObject objdata = JSON.parseObject(obj.getString("data"));
				//如果结果中存在vertices则认为存在已有点,更新
				if (objdata.containsKey("vertices")) {
					lstupdates.add(vertex);
				}else {
					lstadds.add(vertex);
				}
			}
		}
		//对于新增的点调用批量新增点接口
		if (lstadds.size() > 0) {
			// New vertices go out in one batch-add request with overrideExists false, sent before
			// the update batch.
			JSONObject addobj = new JSONObject();
			addobj.put("overrideExists", false);
			JSONArray jsonarray= new JSONArray();
			for (NewNode vertex : lstadds) {
				JSONObject obj = new JSONObject();
				// This is the node's own map, so the id entry added next stays in the caller's
				// NewNode. Its key is label + "_" + ConstantVal.VGUID and its value is a
				// one-element list holding the vertex id.
				Map<String,Object> maps = vertex.getProps();
				// 华为图库端的索引以vertexID的方式进行查询
				maps.put(vertex.getVertexLabel() + "_" +ConstantVal.VGUID, new ArrayList<String>(Arrays.asList(vertex.getVertexLabel() + "_" + vertex.getVertexName())));
				obj.put("vertex", vertex.getVertexLabel() + "_" + vertex.getVertexName());
				obj.put("label", vertex.getVertexLabel());
				obj.put("properties", maps);
				jsonarray.add(obj);
			}
			addobj.put("vertices", jsonarray);
			logger.debug("upsertVertexes请求参数:"+JsonUtil.objectToJson(addobj));
			String result = HttpGesClient.doPost("/vertices/action?action_id=batch-add", JsonUtil.objectToJson(addobj), graphName);	
			// 直接打印返回值
			logger.info("调用upsertVertexes批量新增点返回值:"+ result);
		}
		if (lstupdates.size() > 0) {
			// Existing vertices get one batch-update carrying only their own props, without the id
			// entry added for new vertices.
			JSONObject updateobj = new JSONObject();
			JSONArray jsonarrayupdate = new JSONArray();
			for (NewNode vertex : lstupdates) {
				JSONObject obj = new JSONObject();
				obj.put("vertex", vertex.getVertexLabel() + "_" + vertex.getVertexName());
				obj.put("label", vertex.getVertexLabel());
				obj.put("properties", vertex.getProps());
				jsonarrayupdate.add(obj);
			}
			updateobj.put("vertices", jsonarrayupdate);
			logger.debug("upsertVertexes请求参数:"+JsonUtil.objectToJson(updateobj));
			String result = HttpGesClient.doPost("/vertices/properties/action?action_id=batch-update", JsonUtil.objectToJson(updateobj), graphName);	
			// 直接打印返回值
			logger.info("调用upsertVertexes批量更新点返回值:"+ result);
		}

	}

	@Override
	public void dropNodes(List<NewNode> vertexList){
		// All ids go in a single batch-delete; an empty list still sends a request with an empty
		// vertices array.
		Map<String,List<String>> maps = new HashMap<>();
		List<String> lst = new ArrayList<>();
		for(NewNode vertex: vertexList) {
			lst.add(vertex.getVertexLabel() + "_" + vertex.getVertexName());
		}
		maps.put("vertices", lst);
		logger.debug("dropVertexes请求参数:"+JsonUtil.objectToJson(maps));
		String result = HttpGesClient.doPost("/vertices/action?action_id=batch-delete", JsonUtil.objectToJson(maps), graphName);	
		// 直接打印返回值
		logger.info("调用dropVertexes批量删除点返回值:"+ result);	
	}

	@Override
	public void upsertEdges(List<NewEdge> edgeList) {
		// An empty list sends nothing. Source and target use the same label + "_" + name ids as
		// upsertNodes, so they refer to vertices written there.
		if (edgeList.size() > 0) {
			JSONObject addobj = new JSONObject();
			JSONArray jsonarray = new JSONArray();
			for (NewEdge newedge : edgeList) {
				JSONObject obj = new JSONObject();
				obj.put("source", newedge.getStartVertexLabel() + "_" + newedge.getStartName());
				obj.put("target", newedge.getEndVertexLabel() + "_" + newedge.getEndName());
				obj.put("label", newedge.getEdgeLabel());
				obj.put("properties", newedge.getProps());
				jsonarray.add(obj);
			}
            //华为图库的upsert会校验边是否存在
            JSONObject parallelEdgeObj = new JSONObject();
            // The request carries a parallelEdge policy with action override and ignoreLabel as
            // the string false, plus createNotExists false.
            parallelEdgeObj.put("action", "override");
            parallelEdgeObj.put("ignoreLabel", "false");
            addobj.put("parallelEdge", parallelEdgeObj);
			addobj.put("edges", jsonarray);
            addobj.put("parallelEdge", parallelEdgeObj);
            addobj.put("createNotExists", false);
            System.out.println(JsonUtil.objectToJson(addobj));
			logger.debug("upsertEdges请求参数:"+JsonUtil.objectToJson(addobj));
			String result = HttpGesClient.doPost("/edges/action?action_id=batch-add", JsonUtil.objectToJson(addobj), graphName);	

			logger.info("调用upsertEdges批量upsert边的返回结果为:"+ result);
		}
		
	}

	@Override
	public void dropEdge(List<NewEdge> edgeList) {
		// Each entry names only source and target ids; the edge label and props are not sent.
		// Unlike upsertEdges, an empty list still posts a request.
		JSONObject addobj = new JSONObject();
		JSONArray jsonarray = new JSONArray();
		for (NewEdge newedge : edgeList) {
			JSONObject obj = new JSONObject();
			obj.put("source", newedge.getStartVertexLabel() + "_" + newedge.getStartName());
			obj.put("target", newedge.getEndVertexLabel() + "_" + newedge.getEndName());
			jsonarray.add(obj);
		}
		addobj.put("edges", jsonarray);
		logger.debug("dropEdge请求参数:"+JsonUtil.objectToJson(addobj));
		String result = HttpGesClient.doPost("/edges/action?action_id=batch-delete", JsonUtil.objectToJson(addobj), graphName);	

		logger.info("调用dropEdge批量删除边的返回结果为:"+ result);
	}

	@Override
	public List<Object> gremlin(String gremlin) {
		Map<String,Object> params = new HashMap<>();
		// The query text goes in a command field. The raw response string is returned unparsed as
		// the only element of the list, and callers read its data field themselves.
		params.put("command", gremlin);
		// 存储华为GES图库的返回值
		List<Object> resultlsts = new ArrayList<Object>();
		logger.debug("gremlin请求参数:"+JsonUtil.objectToJson(params));
		String result = HttpGesClient.doPost("/action?action_id=execute-gremlin-query", JsonUtil.objectToJson(params), graphName);	
		// 没有转换
		// 华为GES未区分gremlin查询的点与边的结果，待优化
		resultlsts.add(result);
		return resultlsts;
	}

	@Override
	public JanusGraph getGraph() {
		return null;
	}

	@Override
	public void deleteIndex(String indexBaseName, int labelType) {
		// 华为中没有该功能
		
	}

}
