package com.belretro.yjxchuan.bean;

/**
 * 地球仪上的“棒棒糖”的接口
 */
public interface IPerson {

	/**
	 * 头像 返回是"" 说明是初始化的头像
	 * 
	 * @return
	 */
	public String getFacePictruePath();

	/**
	 * 人物名称 如果为null,说明是第三个点,自己的点
	 * 
	 * @return
	 */
	public String getUsername();

	/**
	 * @return the handspce
	 */
	public boolean isHandspce();

	/**
	 * 用于选中状态
	 * 
	 * @return
	 */
	public boolean isManager();

	public int getOperate();

	/**
	 * @return 长辈的备注
	 */
	public String getElderCall();

	/**
	 * 下一代对长辈的称呼
	 * 
	 * @return
	 */
	public String getJuniorCall();

	public String getId();

	public void setId(String id);

	/**
	 * Writes the flag that isManager returns, which is documented as the selected state.
	 */
	public void setManager(boolean isManager);

	public void setOperate(int operate);

	/**
	 * 设置Icon
	 * 
	 * @param file
	 */
	public void setFacePictruePath(String file);

	public void setUsername(String username);

	/**
	 * The spelling handspce is part of the interface, so renaming it breaks every implementer.
	 */
	public void setHandspce(boolean handspce);

	public void setJuniorCall(String call);

	public String getUserNameAndKinshipTerm();
}
