/*
 * Builds one Userinfo per command-line argument and prints the result string that
 * LayoutTemplateServiceImpl.createLayoutImage returns for the whole list.
 */
package com.xm.RP.web;

import com.xm.RP.web.service.impl.LayoutTemplateServiceImpl;
import com.xm.RP.web.vo.Userinfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 示例：每个参数为 NodeIp,UserName,UserRank,Company，刷新对应的桌牌
 */
public class Example {
	public static void main(String[] args) throws Exception {
		List<Userinfo> users = new ArrayList<Userinfo>();
		for (String arg : args) {
			// Limit 4 keeps any further commas inside the company field; an argument with fewer
			// than three commas throws ArrayIndexOutOfBoundsException.
			String[] fields = arg.split(",", 4);
			Userinfo user = new Userinfo();
			user.setNodeIp(fields[0]);
			user.setUserName(fields[1]);
			user.setUserRank(fields[2]);
			user.setCompany(fields[3]);
			users.add(user);
		}
		System.out.println(LayoutTemplateServiceImpl.createLayoutImage(users));
	}
}
