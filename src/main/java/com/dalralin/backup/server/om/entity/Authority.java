/*
 * Stores one granted role string per user row for Spring Security, with an enum pairing each
 * allowed role with its message label key.
 */
package com.dalralin.backup.server.om.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import mazz.i18n.annotation.I18NMessage;

import org.springframework.security.GrantedAuthority;

@Entity
public class Authority implements BaseEntity<Long>, GrantedAuthority {
	static final long serialVersionUID = 1L;

	/**
	 * Label keys; each annotation gives the default display text for its key.
	 */
	@I18NMessage(value = "Admin")
	public static final String ADMIN = "Labels.Main.admin";
	@I18NMessage(value = "Sub User")
	public static final String SUB_USER = "Labels.Main.sub-user";

	public static enum AllowedAuthority {
		/**
		 * Each constant couples a label key with a role name string such as "ROLE_ADMIN".
		 */
		ADMIN(Authority.ADMIN, "ROLE_ADMIN"), SUB_USER(Authority.SUB_USER, "ROLE_SUBUSER");

		protected String labelKey;
		protected String roleName;

		AllowedAuthority(String value, String roleName) {
			this.labelKey = value;
			this.roleName = roleName;
		}

		public String getLabelKey() {
			return labelKey;
		}

		public String getRoleName() {
			return this.roleName;
		}
	}

	@Id
	@GeneratedValue
	protected Long id;

	@Column
	protected String authority;

	@ManyToOne
	protected User user;

	public Authority() {
	}

	public Authority(User user, String authority) {
		super();
		this.user = user;
		this.authority = authority;
	}

	@Override
	public Long getId() {
		return this.id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public String getAuthority() {
		return authority;
	}

	public void setAuthority(String authority) {
		this.authority = authority;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * Null sorts first and any non-Authority after; otherwise compares by user, then by role
	 * string, each compared argument-first: this "ROLE_ADMIN" against another "ROLE_SUBUSER" of
	 * the same user returns a positive value, giving descending order.
	 */
	@Override
	public int compareTo(Object o) {
		if (o == null) {
			return 1;
		}
		if (!(o instanceof Authority)) {
			return -1;
		}
		Authority authority = (Authority) o;

		if (!authority.getUser().equals(this.user)) {
			return authority.getUser().compareTo(this.user);
		}

		return authority.getAuthority().compareTo(this.authority);
	}
}
