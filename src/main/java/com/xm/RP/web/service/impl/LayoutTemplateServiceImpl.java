/*
 * Renders one name-plate image per attendee from a JSON layout template and pushes each image over
 * TCP to the device at that attendee's node IP. createLayoutImage reads LayoutConfig.json from the
 * classpath, parses the template's text elements, and submits one pooled task per user that has a
 * node IP. Each task calls createimage to draw the background and text and save a JPEG, then calls
 * sendFile to stream it. Failures are appended to a shared message and successes are counted, both
 * under a lock on the message array. narrowFont reports its result through the static fields,
 * which createimage reads right after calling it while holding its class-level lock.
 */
package com.xm.RP.web.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.xm.RP.web.Util.StringUtils;
import com.xm.RP.web.vo.Detail;
import com.xm.RP.web.vo.Userinfo;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class LayoutTemplateServiceImpl {
	/**
	 * Font size chosen by the latest narrowFont call, already scaled by 72/96; createimage reads
	 * it immediately after that call.
	 */
	static int textSize = 0;
	/**
	 * Line count chosen by the latest narrowFont call; 1 means the text is drawn on a single line.
	 */
	static int textNum = 1;

	/*
	 * 桌牌服务器的限制线程等待
	 */
	static Semaphore semaphore = new Semaphore(10, true);

	/**
	 * 刷新桌牌
	 * 
	 * @param inputuser 会人员信息
	 * @return 刷新结果信息
	 */
	public static String createLayoutImage(List<Userinfo> inputuser) throws Exception {
		int SERVER_PORT = 8088;
		// One-element arrays let the anonymous tasks below update a shared message and counter,
		// since captured locals must be effectively final.
		String[] backmsg = { "" };
		int[] freshNum = { 0 };
		// A cached pool starts threads on demand with no upper bound, so concurrent transfers are
		// limited only by the semaphore in sendFile.
		ExecutorService exec = Executors.newCachedThreadPool();
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		InputStream layoutConfig = loader.getResourceAsStream("LayoutConfig.json");
		BufferedReader reader = null;
		String laststr = "";
		InputStreamReader inputStreamReader = new InputStreamReader(layoutConfig, "UTF-8");
		reader = new BufferedReader(inputStreamReader);
		String tempString = null;
		while ((tempString = reader.readLine()) != null) {
			laststr += tempString;
		}
		reader.close();
		String path = LayoutTemplateServiceImpl.class.getClassLoader().getResource("LayoutConfig.json").toString();
		path = path.replace("\\", "/");
		if (path.contains(":")) {
			path = path.replace("file:/", "");
		}

		JSONObject SysObject = JSONObject.parseObject(laststr);
		int width = 0;
		int height = 0;
		if (SysObject == null || SysObject.equals("")) {
			return "请检查配置数据";
		}
		// An empty user list returns a message instead of a success count of zero.
		if (inputuser.size() == 0) {
			return "无参数";
		}
		JSONObject layouttemplate = SysObject.getJSONObject("layouttemplate");
		// Without a layouttemplate object nothing is drawn, and the method falls through to report
		// a success total of 0.
		if (!StringUtils.isEmpty(layouttemplate)) {
			JSONArray Detaillst = layouttemplate.getJSONArray("detail");
			List<Detail> tempDetails = JSON.parseArray(Detaillst.toJSONString(), Detail.class);
			// Both size keys are read from the top level, not from layouttemplate, and must hold
			// integer text or this method throws.
			width = Integer.parseInt(SysObject.get("LayoutTemplateFrontWidth").toString());
			height = Integer.parseInt(SysObject.get("LayoutTemplateFrontHeight").toString());
			String Imgpath = LayoutTemplateServiceImpl.class.getClassLoader().getResource("").toString()
					.replace("file:/", "");
			Imgpath += "BackgroundImg";
			String backgroundimg = Imgpath + "/" + layouttemplate.getString("BackgroundImg");
			String suffix = "jpg";
			Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// Output goes to one folder per calendar day under SavePath, named in yyyy-MM-dd form.
			String newPath = "/LayoutTemp/" + sdf.format(date) + "/";
			String url = SysObject.getString("SavePath") + newPath;
			Graphics2D g2 = null;
			try {

				for (Userinfo user : inputuser) {
					final int finalWidth = width;
					final int finalHeight = height;
					final BufferedImage bufferImage = new BufferedImage(finalWidth, finalHeight,
							BufferedImage.TYPE_INT_RGB);
					Graphics mainPic = bufferImage.getGraphics();
					BufferedImage bimg = null;
					try {
						String backgroundimgPath = backgroundimg.replace("file:/", "");
						bimg = ImageIO.read(new File(backgroundimgPath));
						if (bimg != null) {
							mainPic.drawImage(bimg, 0, 0, finalWidth, finalHeight, null);// 添加背景图进去
						}
					} catch (Exception e1) {

					} finally {
						mainPic.dispose();
					}

					final String imgname = layouttemplate.getString("BackgroundImg");
					// Users without a node IP are skipped silently: they are neither counted nor
					// reported.
					if (StringUtils.isEmpty(user.getNodeIp()))
						continue;
					Runnable task = new Runnable() {
						@Override
						public void run() {
							// createimage is static synchronized, so drawing runs for one user at
							// a time; only the socket transfers run in parallel.
							Map map = createimage(finalWidth, finalHeight, g2, user, tempDetails, url, suffix,
									imgname);
							if (!map.get("err").toString().equals("ok")) {
								synchronized (backmsg) {
									backmsg[0] += "IP:" + user.getNodeIp() + "，与会人员桌牌：" + user.getUserName() + "，"
											+ map.get("err") + "<br>";
								}
								return;
							}
							String nodeIp = map.get("nodeId").toString();
							String userName = (String) map.get("userName");
							String imgpath = (String) map.get("imgpath");
							Socket client = new Socket();
							// A connection failure is recorded for this user and the task ends
							// without attempting a transfer.
							try {
								client = new Socket(user.getNodeIp(), SERVER_PORT);
							} catch (Exception e) {
								synchronized (backmsg) {
									backmsg[0] += "IP:" + user.getNodeIp() + "，与会人员桌牌：" + userName + "，连接桌牌错误"
											+ e.getMessage() + "<br>";
								}
								return;
							}

							try {
								// sendFile closes the socket itself in its finally block, whatever
								// the outcome.
								String BMSG = sendFile(client, imgpath);
								synchronized (backmsg) {
									if (!BMSG.equals("ok")) {
										BMSG = "IP:" + nodeIp + "，与会人员桌牌" + userName + "，" + BMSG;
										backmsg[0] += BMSG;
									} else {
										freshNum[0]++;
									}
								}

							} catch (UnknownHostException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					exec.submit(task);

				}
				exec.shutdown();
				// Results are read only after every task finishes or the 50-minute wait expires;
				// if the wait expires, the count may be partial.
				exec.awaitTermination(50, TimeUnit.MINUTES);
			} catch (Exception e) {
				// An exception here replaces any messages that were already collected.
				backmsg[0] = "生成图片报错" + e.getMessage();
			} finally {
				if (g2 != null) {
					g2.dispose();
				}

			}
		}
		// Any collected error text takes precedence over the count, so 3 successes and 1 failure
		// return only the failure text.
		if (backmsg != null && !backmsg[0].equals("")) {
			return backmsg[0];
		} else {
			return "刷新成功总数：" + freshNum[0];
		}

	}

	/**
	 * 通过人员信息生成台签\桌牌的图片
	 *
	 */
	public static synchronized Map createimage(int width, int height, Graphics2D g2, Userinfo user,
			List<Detail> tempDetails, String url, String suffix, String imgname) {
		Map map = new HashMap();
		final BufferedImage bufferImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics mainPic = bufferImage.getGraphics();
		BufferedImage bimg = null;
		try {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			// The background is read from the classpath folder BackgroundImg; a read error is
			// returned in "err" and no file is written.
			InputStream img = loader.getResourceAsStream("BackgroundImg/" + imgname);
			bimg = ImageIO.read(img);
			if (bimg != null) {
				mainPic.drawImage(bimg, 0, 0, width, height, null);// 添加背景图进去
			}
		} catch (Exception e1) {
			map.put("err", "获取背景图出错" + e1.getMessage());
			return map;
		} finally {
			// The finally block disposes the background graphics even on the early return above.
			mainPic.dispose();
		}
		// The g2 argument is replaced here, so the caller's value is never used.
		g2 = bufferImage.createGraphics();
		String nodeIp = user.getNodeIp();
		String userName = user.getUserName();
		String company = user.getCompany();
		String userrank = user.getUserRank();
		if (StringUtils.isEmpty(company)) {
			company = "";
		}
		if (StringUtils.isEmpty(userrank)) {
			userrank = "";
		}
		// With no user name, company and rank are blanked too, so the plate shows only the
		// background.
		if (StringUtils.isEmpty(userName)) {
			company = "";
			userrank = "";
			userName = "";
		}

		for (Detail tempDetail : tempDetails) {
			int tLeft = 0;
			int tTop = 0;
			// The start point is "top,left", so "40,120" gives tTop=40 and tLeft=120; without a
			// comma both stay 0.
			if (tempDetail.getEleStartPoint().split(",").length > 1) {
				tTop = Integer.valueOf(tempDetail.getEleStartPoint().split(",")[0]);
				tLeft = Integer.valueOf(tempDetail.getEleStartPoint().split(",")[1]);
			}
			Integer tHeight = tempDetail.getEleHeight();
			Integer tWidth = tempDetail.getEleWidth();

			Integer horizontalalign = tempDetail.getHorizontalAlign();

			Integer tTextSize = tempDetail.getTextSize();

			String tTextColor = tempDetail.getTextColor();

			String tTextFont = tempDetail.getTextFont();

			Integer elementType = tempDetail.getElementType();

			// 根据元素类型选择要绘制的文字
			String drawString = "";
			// Element types other than 1 to 3 draw an empty string.
			if (elementType == 1) {
				drawString = userName;
			} else if (elementType == 2) {
				drawString = userrank;
			} else if (elementType == 3) {
				drawString = company;
			}

			Font font = new Font(tTextFont, Font.PLAIN, tTextSize);
			// 如果全为英文就退到欧体
			if (elementType == 1) {
				// If the name contains no character in this CJK range, the Latin font is used
				// instead of the configured one.
				Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
				Matcher m1 = p.matcher(drawString);
				if (!m1.find()) {
					font = new Font("Times New Roman", Font.PLAIN, tTextSize);
				}
			}
			g2.setFont(font);

			// 设置颜色
			if (tTextColor != null && !"".equals(tTextColor)) {
				// The colour is bare hex with no prefix, so "FF0000" gives red; if it is empty,
				// the previous element's colour carries over.
				Color c = new Color(Integer.parseInt(tTextColor, 16));
				g2.setColor(c);
			}
			FontMetrics fontMetrics = g2.getFontMetrics();
			int drawStringWidth = fontMetrics.stringWidth(drawString);
			// 设置坐标（top，left）位置
			if (drawStringWidth <= tWidth) {
				// drawString places text by its baseline, so the top edge is moved down by
				// size*72/96; for example, size 48 adds 36.
				tTop += tTextSize * 72 / 96;

				// Alignment 1 keeps the left edge, 2 centres, and 3 right-aligns; for example, box
				// 300 and text 200 give +50 when centred and +100 when right-aligned.
				if (horizontalalign == 1) {

				} else if (horizontalalign == 2) {
					tLeft += (tWidth - drawStringWidth) / 2;
				} else if (horizontalalign == 3) {
					tLeft += tWidth - drawStringWidth;
				}
				g2.drawString(drawString, tLeft, tTop);
			} else {

				// 要调整字体大小的单独处理
				narrowFont(g2, drawString, font, tTextFont, tWidth, tHeight, tTextSize);
				font = new Font(tTextFont, Font.PLAIN, textSize);
				g2.setFont(font);
				fontMetrics = g2.getFontMetrics();
				drawStringWidth = fontMetrics.stringWidth(drawString);
				if (textNum == 1) {
					// The baseline offset still uses the original tTextSize, not the reduced
					// textSize.
					tTop += tTextSize * 72 / 96;

					if (horizontalalign == 1) {

					} else if (horizontalalign == 2) {
						tLeft += (tWidth - drawStringWidth) / 2;
					} else if (horizontalalign == 3) {
						tLeft += tWidth - drawStringWidth;
					}
					g2.drawString(drawString, tLeft, tTop);
				} else if (textNum >= 2) {
					int textLength = drawString.length();// 获取文本的长度
					// Characters are split evenly across lines, and the last line takes the
					// remainder: 10 characters on 3 lines gives 0-3, 3-6 and 6-10.
					int num = textLength / textNum;// 将文本按行数分段处理
					int left = tLeft;
					int top = 0;
					for (int i = 0; i < textNum; i++) {
						int subBigen = i * num;
						int subEnd = num * (i + 1);
						if (i == (textNum - 1)) {
							subEnd = textLength;
						}
						String drawS = drawString.substring(subBigen, subEnd);
						int drawSWidth = fontMetrics.stringWidth(drawS);
						// Each further line moves down by the original size*72/96, plus a fixed 20
						// pixels for every line.
						top = tTop + tTextSize * 72 / 96 * i + 20;
						if (horizontalalign == 1) {

						} else if (horizontalalign == 2) {
							left = tLeft + (tWidth - drawSWidth) / 2;
						} else if (horizontalalign == 3) {
							left = tLeft + (tWidth - drawSWidth);
						}
						g2.drawString(drawS, left, top);// 每段随着循环向下
					}
				}

			}
		}

		File dir = new File(url);
		if (!dir.exists()) {// 判断文件目录是否存在
			dir.mkdirs();
		}

		try {
			// The file is named after the node IP, so two users with the same IP write to the same
			// file.
			ImageIO.write(bufferImage, suffix, new File(url + "/" + nodeIp + "." + suffix));
		} catch (IOException e) {
			map.put("err", "文字写入图片出错" + e.getMessage());
			return map;
		}

		map.put("nodeId", nodeIp);
		map.put("userName", userName);
		map.put("imgpath", url + "/" + nodeIp + "." + suffix);
		map.put("err", "ok");
		return map;
	}

	/** 向服务器发送文件 */
	public static String sendFile(Socket client, String imgUrl) throws Exception {
		FileInputStream fis = null;
		DataOutputStream dos = null;
		try {
			File file = new File(imgUrl);
			// A missing image file returns "ok", so the caller counts it as a success.
			if (!file.exists()) {
				return "ok";
			}
			semaphore.acquire();
			fis = new FileInputStream(file);
			dos = new DataOutputStream(client.getOutputStream());
			// 发送头文件
			byte[] cmdbytes = new byte[64];
			cmdbytes[0] = 0x55;
			cmdbytes[1] = 0x55;
			cmdbytes[2] = 0x55;
			cmdbytes[3] = 0x05;

			byte[] b1 = new byte[32];
			Random r = new Random();
			r.nextBytes(b1);
			for (int z = 0; z < 32; z++) {
				cmdbytes[4 + z] = b1[z];
			}
			cmdbytes[63] = 0x07;
			dos.write(cmdbytes, 0, cmdbytes.length);
			Thread.sleep(300); // 睡眠300ms，发送完上面的字符串后等待服务器的确认。

			String info = null;
			InputStream is = client.getInputStream();
			// After the 300 ms pause, only the bytes already available are read; if none have
			// arrived, info is empty and the result is "桌牌无返回".
			int len = is.available();
			String ok = "";
			byte[] buffer = new byte[len];
			is.read(buffer);
			info = new String(buffer, "utf-8");
			if (!StringUtils.isEmpty(info)) {
				ok = "ok";
				System.out.println("我是服务器，客户端说:" + info);
			}

			if (ok.equals("ok")) {
				System.out.println("======== 开始传输文件 ========");
				byte[] bytes = new byte[1024];
				int length = 0;
				long progress = 0;
				// The file is sent in 1024-byte chunks with a 10 ms pause after each, and the
				// percentage sent is printed after every chunk.
				while ((length = fis.read(bytes, 0, bytes.length)) != -1) {
					dos.write(bytes, 0, length);
					Thread.sleep(10);
					progress += length;
					System.out.print("| " + (100 * progress / file.length()) + "% |");
				}

				Thread.sleep(3000);
				// 传输完毕，发送结束指令
				cmdbytes[0] = 0x55;
				cmdbytes[1] = 0x55;
				cmdbytes[2] = 0x55;
				cmdbytes[3] = 0x05;
				cmdbytes[63] = 0x08;
				dos.write(cmdbytes, 0, cmdbytes.length);
				Thread.sleep(1000);
				dos.flush();
				System.out.println();
				System.out.println("======== 文件传输成功 ========");
				return "ok";
			} else {
				return "桌牌无返回";
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "Socket传输出错" + e.getMessage();
		} finally {
			if (fis != null)
				fis.close();
			if (dos != null)
				dos.close();
			client.close();
			semaphore.release();
		}
	}

	public static void narrowFont(Graphics2D g2, String drawString, Font font, String tTextFont, int tWidth,
			int tHeight, int tTextSize) { // 调整文字大小，行数等于高的倍数关系，而且行*宽<=drawStringHight*高</>
		// Each attempt starts at 3/4 of the size it is given; for example, 48 becomes 36.
		textSize = tTextSize * 72 / 96;
		textNum = 1;
		font = new Font(tTextFont, Font.PLAIN, textSize);// 初始字号*3/4
		g2.setFont(font);
		FontMetrics fontMetrics = g2.getFontMetrics();
		int drawStringWidth = fontMetrics.stringWidth(drawString);
		int drawStringHight = fontMetrics.getHeight();
		if (drawStringWidth <= tWidth) {
			return;
		} else {
			// Ceiling division by the box width: text width 700 in box 300 needs 3 lines.
			int wMultiple = drawStringWidth / tWidth;
			if ((drawStringWidth % tWidth) > 0) {
				wMultiple++;
			}
			// Ceiling of box height over line height: height 100 with line height 40 gives 3
			// lines, and 3 >= 3 sets textNum=3.
			int hMultiple = tHeight / drawStringHight;
			if ((tHeight % drawStringHight) > 0) {
				hMultiple++;
			}
			if (hMultiple >= wMultiple) {
				textNum = hMultiple;
			} else {
				// Otherwise it retries at the reduced size, shrinking by a further 3/4 each round
				// until the available lines cover the needed ones.
				narrowFont(g2, drawString, font, tTextFont, tWidth, tHeight, textSize);// 递归，直到 hmultiple>=wmultiple;
			}
		}
	}

}
