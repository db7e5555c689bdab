package com.cyvofen.im.model;

/**
 * 亲友关系
 */
public class RelationDto{
    private static final long serialVersionUID = -21357395007273963L;
    /**
     * Plain data holder for one contact relation. Strings start as null and counts and age start
     * as 0 until a setter runs.
     */
    private String name;               //联系人姓名
    private String genderName;         //性别
    private String photoUrl;           //照片
    /**
     * Age is a primitive int, so an age that was never set reads as 0 and cannot be told apart
     * from a real zero.
     */
    private int age;                   //年龄
    /**
     * Stored as a String, so no date parsing or time ordering happens here.
     */
    private String relCreTimeShowName; //关联时间
    private String mobileNum;          //手机号
    /**
     * Like serviceCount below, this count defaults to 0 when the source supplies nothing.
     */
    private int gourdCount;            //关注口袋
    private int serviceCount;          //服务次数
    /**
     * Identifiers are kept as strings exactly as received, with no format check.
     */
    private String clinicId;           //诊所ID
    private String personId;           //联系人Id
    private String relationId;         //关系ID
    private String relationAlias;      //关系别名

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        // Setters store the value as given, with no null or range check; every setter below
        // behaves the same way.
        this.name = name;
    }

    /**
     * @return the genderName
     */
    public String getGenderName() {
        return genderName;
    }

    /**
     * @param genderName the genderName to set
     */
    public void setGenderName(String genderName) {
        this.genderName = genderName;
    }

    /**
     * @return the photoUrl
     */
    public String getPhotoUrl() {
        return photoUrl;
    }

    /**
     * @param photoUrl the photoUrl to set
     */
    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    /**
     * @return the age
     */
    public int getAge() {
        return age;
    }

    /**
     * @param age the age to set
     */
    public void setAge(int age) {
        this.age = age;
    }

    /**
     * @return the relCreTimeShowName
     */
    public String getRelCreTimeShowName() {
        return relCreTimeShowName;
    }

    /**
     * @param relCreTimeShowName the relCreTimeShowName to set
     */
    public void setRelCreTimeShowName(String relCreTimeShowName) {
        this.relCreTimeShowName = relCreTimeShowName;
    }

    /**
     * @return the mobileNum
     */
    public String getMobileNum() {
        return mobileNum;
    }

    /**
     * @param mobileNum the mobileNum to set
     */
    public void setMobileNum(String mobileNum) {
        this.mobileNum = mobileNum;
    }

    /**
     * @return the gourdCount
     */
    public int getGourdCount() {
        return gourdCount;
    }

    /**
     * @param gourdCount the gourdCount to set
     */
    public void setGourdCount(int gourdCount) {
        this.gourdCount = gourdCount;
    }

    /**
     * @return the serviceCount
     */
    public int getServiceCount() {
        return serviceCount;
    }

    /**
     * @param serviceCount the serviceCount to set
     */
    public void setServiceCount(int serviceCount) {
        this.serviceCount = serviceCount;
    }

    /**
     * @return the clinicId
     */
    public String getClinicId() {
        return clinicId;
    }

    /**
     * @param clinicId the clinicId to set
     */
    public void setClinicId(String clinicId) {
        this.clinicId = clinicId;
    }

    /**
     * @return the personId
     */
    public String getPersonId() {
        return personId;
    }

    /**
     * @param personId the personId to set
     */
    public void setPersonId(String personId) {
        this.personId = personId;
    }

    /**
     * @return the relationId
     */
    public String getRelationId() {
        return relationId;
    }

    /**
     * @param relationId the relationId to set
     */
    public void setRelationId(String relationId) {
        this.relationId = relationId;
    }

    /**
     * @return the relationAlias
     */
    public String getRelationAlias() {
        return relationAlias;
    }

    /**
     * @param relationAlias the relationAlias to set
     */
    public void setRelationAlias(String relationAlias) {
        this.relationAlias = relationAlias;
    }

}
