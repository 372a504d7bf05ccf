/*
 * Response for the personal-centre screen: the code, msg, error and success fields from BaseBean
 * plus a DataDTO of four integer counters. toString prints the base fields together with data,
 * using DataDTO's own toString for the counters.
 */
package com.elrafen.photoshootingtour.bean;

/**
 * 个人中心数据
 */
public class PersonalCenterBean extends BaseBean {

    /**
     * Stays null until set; toString then prints "data=null" rather than failing.
     */
    private DataDTO data;

    public DataDTO getData() {
        return data;
    }

    public void setData(DataDTO data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "PersonalCenterBean{" +
                "data=" + data +
                ", code=" + code +
                ", msg='" + msg + '\'' +
                ", error=" + error +
                ", success=" + success +
                '}';
    }

    /**
     * Holds four counters: services, bindings, photos and payments.
     */
    public static class DataDTO {

        /**
         * As int fields, each counter is 0 until set.
         */
        private int serviceCount;
        private int bindingCount;
        private int photoCount;
        private int payCount;

        public int getServiceCount() {
            return serviceCount;
        }

        public void setServiceCount(int serviceCount) {
            this.serviceCount = serviceCount;
        }

        public int getBindingCount() {
            return bindingCount;
        }

        public void setBindingCount(int bindingCount) {
            this.bindingCount = bindingCount;
        }

        public int getPhotoCount() {
            return photoCount;
        }

        public void setPhotoCount(int photoCount) {
            this.photoCount = photoCount;
        }

        public int getPayCount() {
            return payCount;
        }

        public void setPayCount(int payCount) {
            this.payCount = payCount;
        }

        @Override
        public String toString() {
            return "DataDTO{" +
                    "serviceCount=" + serviceCount +
                    ", bindingCount=" + bindingCount +
                    ", photoCount=" + photoCount +
                    ", payCount=" + payCount +
                    '}';
        }
    }
}
