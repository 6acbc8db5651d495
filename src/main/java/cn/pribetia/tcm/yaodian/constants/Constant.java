/*
 * Holds the server base address, the SOAP namespace and endpoint that Webservice uses, a group id,
 * label ids, and operation names to pass as the method argument of Webservice.getRemoteInfo.
 */
package cn.pribetia.tcm.yaodian.constants;

public class Constant {
	public static final String HOST_PORT = "http://www.herbal-portal.example";//服务器地址和端口
	public static final String NAMESPACE = "urn:http.service.label.service.pribetia.cn";//webservice命名空间
    /**
     * Built from HOST_PORT, so changing the host also moves the endpoint; the path is appended as
     * is.
     */
    public static final String URL = HOST_PORT + "/keysoKM-portlet/axis/Plugin_label_LabelService";//webservice服务地址
    /**
     * Kept as a string, like the label ids.
     */
    public static final String INIT_GROUPID = "10447";
    /**
     * INIT_LABELID and meirongLabelId hold the same string.
     */
    public static final String INIT_LABELID = "1aae135a-c7f7-4994-b02e-546e86d08f1d";
	public static final String yangshengLabelId = "4b5699b0-64c8-4fe4-8654-3f4423552f2d";//养生标签id
	public static final String meirongLabelId = "1aae135a-c7f7-4994-b02e-546e86d08f1d";//美容保健标签id
	public static final String genjiedianLabelId = "b6fa87a5-e520-4bba-a8db-09ecb7f14414";//跟节点标签id
	public static final String yaodianLabelId = "4982c334-d5ef-495e-8cfa-ee4da1ebfd68";//要点标签id
	
	
    
	public static final String GET_ADVER_LIST_METHOD = "getAppAdverTisement";//获取广告列表
	
	public static final String CHECK_UPDATE_METHOD = "checkUpdate";//检测版本更新
	
	public static final String ADD_DOWNLOAD_COUNT_METHOD = "addDownloadCount";//增加下载次数

    public static final String GET_CHILDREN_LABELS_METHOD = "getChildrenLabels";

    
	public static final String GET_KNOWLEDGES_BY_LABEL_METHOD = "getKnowledgesByLabel";

	public static final String GET_MY_FOUND_METHOD = "getMyFound";//获取我的发现

	public static final String GET_DJPH_KNOW_LIST_METHOD = "getDjphKnowledgesByLabel";//获取知识要点

	public static final String GET_NEW_KNOW_LIST_METHOD = "getZxKnowledgesByLabel";//获取最新知识

   public static final String GET_SEARCH_KNOW_LIST_METHOD = "getKnowlistByLabelIdAndKeywords";//根据文档文件列表查询知识


	public static final String GET_KNOWLEDGE_INFO = "getAppKnowledgeByKnowId";//获取知识详细内容


}
