/*
 * Carries one user's node id, name, node IP, rank and company as serializable strings. Each setter
 * stores its argument as given, null included, and each getter returns it unchanged.
 */
package com.xm.RP.web.vo;

import java.io.Serializable;

/**
 * @Title: Userinfo.java
 * @Description: 用于记录用户信息
 */
public class Userinfo implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * All fields start null and are never defaulted, so a new instance reports no user data until
	 * set.
	 */
	private String Nodeid;
	private String UserName;
	private String NodeIp;
	private String UserRank;
	private String Company;

	public String getNodeid() {
		return Nodeid;
	}

	public void setNodeid(String nodeid) {
		Nodeid = nodeid;
	}

	public String getUserName() {
		return UserName;
	}

	public void setUserName(String userName) {
		UserName = userName;
	}

	public String getNodeIp() {
		return NodeIp;
	}

	public void setNodeIp(String nodeIp) {
		NodeIp = nodeIp;
	}

	public String getUserRank() {
		return UserRank;
	}

	public void setUserRank(String userRank) {
		UserRank = userRank;
	}

	public String getCompany() {
		return Company;
	}

	public void setCompany(String company) {
		Company = company;
	}

}
