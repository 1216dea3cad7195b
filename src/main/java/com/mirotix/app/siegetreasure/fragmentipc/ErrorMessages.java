/*
 * Turns a numeric error code into a Chinese message string for display, using two separate static
 * lookups: getDahuaErrorMessage and getHikvisionErrorMessage. Each method is a single switch that
 * assigns a message to a local variable, which starts as null and is returned unchanged when no
 * case matches. Neither method keeps state or calls the other, so the result depends only on the
 * code argument. The caller has to pick the method whose numbering matches the source of the code
 * and must handle a null result for any code the switch does not list.
 */
package com.mirotix.app.siegetreasure.fragmentipc;

/**
 * Holds only static methods and no fields, so there is nothing to construct or initialise before
 * calling a lookup, and calls from different places cannot affect each other.
 */
public class ErrorMessages {

	/**
	 * Maps a code to its message by direct switch lookup. The listed codes form blocks with gaps:
	 * -1, 1 to 51, 55 to 86, 100 to 110, 120 to 127, 140 to 151, 300 to 350, 352 to 359, 368 to
	 * 400, and 406 to 407. Any value outside these blocks, including 0, falls through to the null
	 * return.
	 */
	public static String getDahuaErrorMessage(int code) {

		// Starts as null so that an unmatched code needs no default branch; the switch has no
		// default, and this initial value is what an unknown code returns.
		String errorMsg = null;

		// Every case assigns once and then breaks. If a break were removed, control would fall
		// into the next case, and the next assignment would replace the message, so the code would
		// get its neighbour's text.
		switch (code) {

		// -1 is the only negative code handled. Other negative values, such as -2, match no case
		// and return null.
		case -1:
			errorMsg = "未知错误";
			break;

		// Codes 1 through 51 are contiguous, so every value in this block returns a message.
		case 1:
			errorMsg = "系统出错";
			break;

		case 2:
			errorMsg = "网络错误";
			break;

		case 3:
			errorMsg = "设备协议不匹配";
			break;

		case 4:
			errorMsg = "句柄无效";
			break;

		case 5:
			errorMsg = "打开通道失败";
			break;

		case 6:
			errorMsg = "关闭通道失败";
			break;

		case 7:
			errorMsg = "用户参数不合法";
			break;

		case 8:
			errorMsg = "SDK初始化出错";
			break;

		case 9:
			errorMsg = "SDK清理出错";
			break;

		case 10:
			errorMsg = "申请render资源出错";
			break;

		case 11:
			errorMsg = "打开解码库出错";
			break;

		case 12:
			errorMsg = "关闭解码库出错";
			break;

		case 13:
			errorMsg = " 多画面预览中检测到通道数为0";
			break;

		case 14:
			errorMsg = "录音库初始化失败";
			break;

		case 15:
			errorMsg = "录音库未经初始化";
			break;

		case 16:
			errorMsg = " 发送音频数据出错";
			break;

		case 17:
			errorMsg = "实时数据已经处于保存状态";
			break;

		case 18:
			errorMsg = "未保存实时数据";
			break;

		case 19:
			errorMsg = "打开文件出错";
			break;

		case 20:
			errorMsg = "启动云台控制定时器失败";
			break;

		case 21:
			errorMsg = "对返回数据的校验出错";
			break;

		case 22:
			errorMsg = "没有足够的缓存";
			break;

		case 23:
			errorMsg = "当前SDK未支持该功能";
			break;

		case 24:
			errorMsg = "查询不到录象";
			break;

		case 25:
			errorMsg = "无操作权限";
			break;

		case 26:
			errorMsg = "暂时无法执行";
			break;

		case 27:
			errorMsg = "未发现对讲通道";
			break;

		case 28:
			errorMsg = "未发现音频";
			break;

		case 29:
			errorMsg = "网络SDK未经初始化";
			break;

		case 30:
			errorMsg = "下载已结束";
			break;

		case 31:
			errorMsg = "查询结果为空";
			break;

		case 32:
			errorMsg = "获取系统属性配置失败";
			break;

		case 33:
			errorMsg = "获取序列号失败";
			break;

		case 34:
			errorMsg = "获取常规属性失败";
			break;

		case 35:
			errorMsg = "获取DSP能力描述失败";
			break;

		case 36:
			errorMsg = "获取网络配置失败";
			break;

		case 37:
			errorMsg = "获取通道名称失败";
			break;

		case 38:
			errorMsg = "获取视频属性失败";
			break;

		case 39:
			errorMsg = "获取录象配置失败";
			break;

		case 40:
			errorMsg = "获取解码器协议名称失败";
			break;

		case 41:
			errorMsg = "获取232串口功能名称失败";
			break;

		case 42:
			errorMsg = "获取解码器属性失败";
			break;

		case 43:
			errorMsg = "获取232串口配置失败";
			break;

		case 44:
			errorMsg = "获取外部报警输入配置失败";
			break;

		case 45:
			errorMsg = "获取动态检测报警失败";
			break;

		case 46:
			errorMsg = "获取设备时间失败";
			break;

		case 47:
			errorMsg = "获取预览参数失败";
			break;

		case 48:
			errorMsg = "获取自动维护配置失败";
			break;

		case 49:
			errorMsg = "获取视频矩阵配置失败";
			break;

		case 50:
			errorMsg = "获取区域遮挡配置失败";
			break;

		case 51:
			errorMsg = "获取图象水印配置失败";
			break;

		// Codes 52, 53 and 54 are not listed, so getDahuaErrorMessage(52) returns null even though
		// 51 and 55 both return text.
		case 55:
			errorMsg = "修改常规属性失败";
			break;

		case 56:
			errorMsg = "修改网络配置失败";
			break;

		case 57:
			errorMsg = "修改通道名称失败";
			break;

		case 58:
			errorMsg = "修改视频属性失败";
			break;

		case 59:
			errorMsg = "修改录象配置失败";
			break;

		case 60:
			errorMsg = "修改解码器属性失败";
			break;

		case 61:
			errorMsg = "修改232串口配置失败";
			break;

		case 62:
			errorMsg = "修改外部输入报警配置失败";
			break;

		case 63:
			errorMsg = "修改动态检测报警配置失败";
			break;

		case 64:
			errorMsg = "修改设备时间失败";
			break;

		case 65:
			errorMsg = "修改预览参数失败";
			break;

		case 66:
			errorMsg = "修改自动维护配置失败";
			break;

		case 67:
			errorMsg = "修改视频矩阵配置失败";
			break;

		case 68:
			errorMsg = "修改区域遮挡配置失败";
			break;

		case 69:
			errorMsg = "修改图象水印配置失败";
			break;

		case 70:
			errorMsg = "修改无线网络信息失败";
			break;

		case 71:
			errorMsg = "选择无线网络设备失败";
			break;

		case 72:
			errorMsg = "修改主动注册参数配置失败";
			break;

		case 73:
			errorMsg = "修改摄像头属性配置失败";
			break;

		case 74:
			errorMsg = "修改红外报警配置失败";
			break;

		case 75:
			errorMsg = "修改音频报警配置失败";
			break;

		case 76:
			errorMsg = "修改存储位置配置失败";
			break;

		case 77:
			errorMsg = "音频编码接口没有成功初始化";
			break;

		case 78:
			errorMsg = "数据过长";
			break;

		case 79:
			errorMsg = "设备不支持该操作";
			break;

		case 80:
			errorMsg = "设备资源不足";
			break;

		case 81:
			errorMsg = "服务器已经启动";
			break;

		case 82:
			errorMsg = "服务器尚未成功启动";
			break;

		case 83:
			errorMsg = "输入序列号有误";
			break;

		case 84:
			errorMsg = "获取硬盘信息失败";
			break;

		case 85:
			errorMsg = "获取连接Session信息";
			break;

		case 86:
			errorMsg = "输入密码错误超过限制次数";
			break;

		// Codes 87 to 99 have no case. This block restarts at 100 and runs through 110 before the
		// next gap.
		case 100:
			errorMsg = "密码不正确";
			break;

		case 101:
			errorMsg = "帐户不存在";
			break;

		case 102:
			errorMsg = "等待登录返回超时";
			break;

		case 103:
			errorMsg = "帐号已登录";
			break;

		case 104:
			errorMsg = "帐号已被锁定";
			break;

		case 105:
			errorMsg = "帐号已被列为黑名单";
			break;

		case 106:
			errorMsg = "资源不足, 系统忙";
			break;

		case 107:
			errorMsg = "连接主机失败";
			break;

		case 108:
			errorMsg = "网络连接失败";
			break;

		case 109:
			errorMsg = "登录设备成功, 但无法创建视频通道, 请检查网络状况";
			break;

		case 110:
			errorMsg = "超过最大连接数";
			break;

		// Codes 111 to 119 return null. This block covers 120 to 127, and 128 to 139 are absent
		// before 140.
		case 120:
			errorMsg = "Render库打开音频出错";
			break;

		case 121:
			errorMsg = "Render库关闭音频出错";
			break;

		case 122:
			errorMsg = "Render库控制音量出错";
			break;

		case 123:
			errorMsg = "Render库设置画面参数出错";
			break;

		case 124:
			errorMsg = "Render库暂停播放出错";
			break;

		case 125:
			errorMsg = "Render库抓图出错";
			break;

		case 126:
			errorMsg = "Render库步进出错";
			break;

		case 127:
			errorMsg = "Render库设置帧率出错";
			break;

		case 140:
			errorMsg = "组名已存在";
			break;

		case 141:
			errorMsg = "组名不存在";
			break;

		case 142:
			errorMsg = "组的权限超出权限列表范围";
			break;

		case 143:
			errorMsg = "组下有用户, 不能删除";
			break;

		case 144:
			errorMsg = "组的某个权限被用户使用, 不能出除";
			break;

		case 145:
			errorMsg = "新组名同已有组名重复";
			break;

		case 146:
			errorMsg = "用户已存在";
			break;

		case 147:
			errorMsg = "用户不存在";
			break;

		case 148:
			errorMsg = "用户权限超出组权限";
			break;

		case 149:
			errorMsg = "保留帐号, 不容许修改密码";
			break;

		// Code 150 returns the same text as code 100. A caller that has only the message cannot
		// tell which of the two codes produced it and should keep the code if it needs to.
		case 150:
			errorMsg = "密码不正确";
			break;

		case 151:
			errorMsg = "密码不匹配";
			break;

		// Codes 152 to 299 have no case, so everything between 151 and this block returns null.
		case 300:
			errorMsg = "获取网卡配置失败";
			break;

		case 301:
			errorMsg = "获取无线网络信息失败";
			break;

		case 302:
			errorMsg = "获取无线网络设备失败";
			break;

		case 303:
			errorMsg = "获取主动注册参数失败";
			break;

		case 304:
			errorMsg = "获取摄像头属性失败";
			break;

		case 305:
			errorMsg = "获取红外报警配置失败";
			break;

		case 306:
			errorMsg = "获取音频报警配置失败";
			break;

		case 307:
			errorMsg = "获取存储位置配置失败";
			break;

		case 308:
			errorMsg = "获取邮件配置失败";
			break;

		case 309:
			errorMsg = "暂时无法设置";
			break;

		case 310:
			errorMsg = "配置数据不合法";
			break;

		case 311:
			errorMsg = "获取夏令时配置失败";
			break;

		case 312:
			errorMsg = "设置夏令时配置失败";
			break;

		case 313:
			errorMsg = "获取视频OSD叠加配置失败";
			break;

		case 314:
			errorMsg = "设置视频OSD叠加配置失败";
			break;

		case 315:
			errorMsg = "获取CDMA、GPRS网络配置失败";
			break;

		case 316:
			errorMsg = "设置CDMA、GPRS网络配置失败";
			break;

		case 317:
			errorMsg = "获取IP过滤配置失败";
			break;

		case 318:
			errorMsg = "设置IP过滤配置失败";
			break;

		case 319:
			errorMsg = "获取语音对讲编码配置失败";
			break;

		case 320:
			errorMsg = "设置语音对讲编码配置失败";
			break;

		case 321:
			errorMsg = "获取录像打包长度配置失败";
			break;

		case 322:
			errorMsg = "设置录像打包长度配置失败";
			break;

		case 323:
			errorMsg = "不支持网络硬盘分区";
			break;

		case 324:
			errorMsg = "获取设备上主动注册服务器信息失败";
			break;

		case 325:
			errorMsg = "主动注册重定向注册错误";
			break;

		case 326:
			errorMsg = "断开主动注册服务器错误";
			break;

		case 327:
			errorMsg = "获取mms配置失败";
			break;

		case 328:
			errorMsg = "设置mms配置失败";
			break;

		case 329:
			errorMsg = "获取短信激活无线连接配置失败";
			break;

		case 330:
			errorMsg = "设置短信激活无线连接配置失败";
			break;

		case 331:
			errorMsg = "获取拨号激活无线连接配置失败";
			break;

		case 332:
			errorMsg = "设置拨号激活无线连接配置失败";
			break;

		case 333:
			errorMsg = "查询视频输出参数配置失败";
			break;

		case 334:
			errorMsg = "设置视频输出参数配置失败";
			break;

		case 335:
			errorMsg = "获取osd叠加使能配置失败";
			break;

		case 336:
			errorMsg = "设置osd叠加使能配置失败";
			break;

		case 337:
			errorMsg = "设置数字通道前端编码接入配置失败";
			break;

		case 338:
			errorMsg = "获取TV调节配置失败";
			break;

		case 339:
			errorMsg = "设置TV调节配置失败";
			break;

		case 340:
			errorMsg = "请求建立连接失败";
			break;

		case 341:
			errorMsg = "请求刻录文件上传失败";
			break;

		case 342:
			errorMsg = "获取抓包配置信息失败";
			break;

		case 343:
			errorMsg = "设置抓包配置信息失败";
			break;

		case 344:
			errorMsg = "查询下载限制信息失败";
			break;

		case 345:
			errorMsg = "设置下载限制信息失败";
			break;

		case 346:
			errorMsg = "查询串口参数失败";
			break;

		case 347:
			errorMsg = "获取预制点信息错误";
			break;

		case 348:
			errorMsg = "设置预制点信息错误";
			break;

		case 349:
			errorMsg = "SDK没有正常登出设备";
			break;

		case 350:
			errorMsg = "获取车载配置失败";
			break;

		// 351 is skipped. getDahuaErrorMessage(351) returns null, while its neighbours 350 and 352
		// both return text.
		case 352:
			errorMsg = "获取atm叠加配置失败";
			break;

		case 353:
			errorMsg = "设置atm叠加配置失败";
			break;

		case 354:
			errorMsg = "获取atm叠加能力失败";
			break;

		case 355:
			errorMsg = "获取解码器解码轮巡配置失败";
			break;

		case 356:
			errorMsg = "设置解码器解码轮巡配置失败";
			break;

		case 357:
			errorMsg = "控制解码器解码轮巡失败";
			break;

		case 358:
			errorMsg = "超出设备支持最大用户组数目";
			break;

		case 359:
			errorMsg = "超出设备支持最大用户数目";
			break;

		// Codes 360 to 367 are absent, so the block that starts at 368 follows a gap after 359.
		case 368:
			errorMsg = "获取SIP配置失败";
			break;

		case 369:
			errorMsg = "设置SIP配置失败";
			break;

		case 370:
			errorMsg = "获取SIP能力失败";
			break;

		case 371:
			errorMsg = "获取WIFI ap配置失败";
			break;

		case 372:
			errorMsg = "设置WIFI ap配置失败";
			break;

		case 373:
			errorMsg = "获取解码策略配置失败";
			break;

		case 374:
			errorMsg = "设置解码策略配置失败";
			break;

		case 375:
			errorMsg = "拒绝对讲";
			break;

		case 376:
			errorMsg = "对讲被其他客户端打开";
			break;

		case 377:
			errorMsg = "资源冲突";
			break;

		case 378:
			errorMsg = "不支持的语音编码格式";
			break;

		case 379:
			errorMsg = "无权限";
			break;

		case 380:
			errorMsg = "请求对讲失败";
			break;

		case 381:
			errorMsg = "获取机器相关配置失败";
			break;

		case 382:
			errorMsg = "设置机器相关配置失败";
			break;

		case 383:
			errorMsg = "设备无法获取当前请求数据";
			break;

		case 384:
			errorMsg = "MAC地址验证失败";
			break;

		case 385:
			errorMsg = "获取服务器实例失败";
			break;

		case 386:
			errorMsg = "生成的jason字符串错误";
			break;

		case 387:
			errorMsg = "响应的jason字符串错误";
			break;

		case 388:
			errorMsg = "协议版本低于当前使用的版本";
			break;

		case 389:
			errorMsg = "热备操作失败, 容量不足";
			break;

		case 390:
			errorMsg = "显示源被其他输出占用";
			break;

		case 391:
			errorMsg = "高级用户抢占低级用户资源";
			break;

		case 392:
			errorMsg = "禁止入网";
			break;

		case 393:
			errorMsg = "获取MAC过滤配置失败";
			break;

		case 394:
			errorMsg = "设置MAC过滤配置失败";
			break;

		case 395:
			errorMsg = "获取IP / MAC过滤配置失败";
			break;

		case 396:
			errorMsg = "设置IP / MAC过滤配置失败";
			break;

		case 397:
			errorMsg = "当前操作超时";
			break;

		case 398:
			errorMsg = "高级校验失败";
			break;

		case 399:
			errorMsg = "设备ID不存在";
			break;

		case 400:
			errorMsg = "不支持当前操作";
			break;

		// Codes 401 to 405 return null, and nothing above 407 is listed. So 406 and 407 are the
		// highest codes this method translates.
		case 406:
			errorMsg = "请求喊话失败";
			break;

		case 407:
			errorMsg = "设备不支持此F6接口调用";
			break;

		}

		// A null result means the code matched no case. If it is concatenated into a string
		// without a check, Java renders it as the word null rather than as a message.
		return errorMsg;
	}

	/**
	 * This lookup has its own numbering, separate from getDahuaErrorMessage. Code 1 here is a
	 * username/password message, but in getDahuaErrorMessage it is a system error. Callers must pick
	 * the method that matches where the code came from.
	 */
	public static String getHikvisionErrorMessage(int code) {

		// Null is the default for codes not in the switch, in the same way as the local variable
		// in getDahuaErrorMessage.
		String statusMsg = null;

		switch (code) {

		// Codes 1 through 11 are contiguous. After 11 the listed values become sparse: 14, 17, 18,
		// 23 to 26, 28, 29, 36 to 41, 47, 52, 54 to 56, 79, 80, 82, 83, 1497 and 1498.
		case 1:
			statusMsg = "用户名密码错误。";
			break;

		case 2:
			statusMsg = "权限不足。";
			break;

		case 3:
			statusMsg = "SDK 未初始化。";
			break;

		case 4:
			statusMsg = "通道号错误。";
			break;

		case 5:
			statusMsg = "连接到设备的用户个数超过最大。";
			break;

		case 6:
			statusMsg = "SDK 和设备的版本不匹配。";
			break;

		case 7:
			statusMsg = "连接设备失败。设备不在线或网络原因引起的连接超时等。";
			break;

		case 8:
			statusMsg = "向设备发送失败。";
			break;

		case 9:
			statusMsg = "从设备接收数据失败。";
			break;

		case 10:
			statusMsg = "从设备接收数据超时。";
			break;

		case 11:
			statusMsg = "传送的数据有误";
			break;

		case 14:
			statusMsg = "设备命令执行超时。";
			break;

		case 17:
			statusMsg = "参数错误。SDK 接口中给入的输入或输出参数为空。";
			break;

		case 18:
			statusMsg = "设备通道处于错误状态";
			break;

		case 23:
			statusMsg = "设备不支持。";
			break;

		case 24:
			statusMsg = "设备忙。";
			break;

		case 25:
			statusMsg = "设备修改不成功。";
			break;

		case 26:
			statusMsg = "密码输入格式不正确";
			break;

		case 28:
			statusMsg = "设备资源不足。";
			break;

		case 29:
			statusMsg = "设备操作失败。";
			break;

		case 36:
			statusMsg = "上次的操作还没有完成";
			break;

		case 37:
			statusMsg = "获取当前播放的时间出错。";
			break;

		case 38:
			statusMsg = "播放出错。";
			break;

		case 39:
			statusMsg = "文件格式不正确。";
			break;

		case 40:
			statusMsg = "路径错误";
			break;

		case 41:
			statusMsg = "SDK 资源分配错误。";
			break;

		case 47:
			statusMsg = "用户不存在。注册的用户 ID 已注销或不可用。";
			break;

		// Code 52 returns text here but null from getDahuaErrorMessage. A code that has no message
		// in one lookup can still have one in the other, so a null from the wrong method does not
		// prove the code is unknown.
		case 52:
			statusMsg = "登录设备的用户数达到最大。";
			break;

		case 54:
			statusMsg = "设备该通道没有启动编码。";
			break;

		case 55:
			statusMsg = "IP 地址不匹配。";
			break;

		case 56:
			statusMsg = "MAC 地址不匹配。";
			break;

		case 79:
			statusMsg = "远程用户配置结构中存在相同的用户名。";
			break;

		case 80:
			statusMsg = "导入参数时设备型号不匹配。";
			break;

		case 82:
			statusMsg = "导入参数时软件版本不匹配。";
			break;

		case 83:
			statusMsg = "预览时外接 IP 通道不在线。";
			break;

		// 1497 and 1498 lie far above the other cases. The switch matches each value directly, so
		// the values in between, such as 1000, simply return null.
		case 1497:
			statusMsg = "端口有冲突";
			break;

		case 1498:
			statusMsg = "IP 不能设置为回环地址";
			break;
		}
		// Only the listed codes map to text here. For example, 12, 13, 15, 0 or 1496 return null,
		// so the same null check is needed as with getDahuaErrorMessage.
		return statusMsg;
	}
}
