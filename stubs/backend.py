#!/usr/bin/env python3
"""STAND-IN for the app's own backend (which signs in users and drives their WeChat accounts).

It is not that server: it is a small HTTPS server on localhost, Python 3 standard library only,
that holds stubs/seed.json in memory and does the real work on what it is sent (logins and bearer
tokens, ownership checks, sent messages stored and returned in history, saved settings). Media bytes
(PNG, 16-bit PCM WAV, MP4 with an ftyp box, PDF) are made at start. Nothing is persisted.

    python3 stubs/backend.py --port 8443      serve until stopped
    python3 stubs/backend.py --port 0         print the chosen port, then serve
"""
import argparse, copy, json, math, os, re, secrets, ssl, struct, sys, threading, time, uuid, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
MIME = {'png': 'image/png', 'wav': 'audio/wav', 'mp4': 'video/mp4', 'pdf': 'application/pdf'}
KIND_DIRS = {'images', 'voices', 'videos', 'files'}
LEAD_FIELDS = ['name', 'phone', 'company', 'industry', 'budget', 'intent_level', 'stage', 'next_follow_up', 'notes']


def make_png(width=64, height=48, rgb=(40, 120, 200)):
    row = b'\x00' + bytes(rgb) * width
    chunk = lambda tag, data: struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height)) + chunk(b'IEND', b''))


def make_wav(seconds=1.0, rate=16000):
    samples = b''.join(struct.pack('<h', int(8000 * math.sin(2 * math.pi * 440 * i / rate)))
                       for i in range(int(seconds * rate)))
    return (b'RIFF' + struct.pack('<I', 36 + len(samples)) + b'WAVE'
            + b'fmt ' + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate * 2, 2, 16)
            + b'data' + struct.pack('<I', len(samples)) + samples)


def make_mp4():
    ftyp = b'ftypisom' + struct.pack('>I', 512) + b'isomiso2mp41'
    mdat = b'mdat' + bytes(64)
    return struct.pack('>I', 4 + len(ftyp)) + ftyp + struct.pack('>I', 4 + len(mdat)) + mdat


def make_pdf():
    return (b'%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n'
            b'2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n'
            b'3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 100]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n')


def valid_wav(body):
    return len(body) > 44 and body[:4] == b'RIFF' and body[8:12] == b'WAVE'


class State:
    def __init__(self, seed):
        self.lock = threading.Lock()
        self.users = {u['id']: u for u in seed['users']}
        self.roles, self.permissions = seed['roles'], seed['permissions']
        self.bindings = {b['id']: b for b in seed['bindings']}
        self.contacts = {int(k): v for k, v in seed['contacts'].items()}
        self.messages = seed['messages']
        made = {'png': make_png(), 'wav': make_wav(), 'mp4': make_mp4(), 'pdf': make_pdf()}
        self.media = {path: (made[ext], MIME[ext]) for path, ext in seed['media'].items()}
        self.leads = seed['leads']
        self.default_reply_settings = seed['reply_settings']
        self.reply_settings = {}
        self.groups = {int(k): v for k, v in seed['groups'].items()}
        self.version = seed['app_version']
        self.tokens, self.downloads, self.qr = {}, {}, make_png(96, 96, (20, 20, 20))
        self.drop_next_voice = False

    def next_message_id(self):
        return 1 + max([m['id'] for ms in self.messages.values() for m in ms] or [0])


class HttpError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    state = None

    def log_message(self, fmt, *args):
        if os.environ.get('BACKEND_LOG'):
            super().log_message(fmt, *args)

    def do_GET(self): self.dispatch('GET')
    def do_POST(self): self.dispatch('POST')
    def do_PUT(self): self.dispatch('PUT')

    def dispatch(self, method):
        url = urlparse(self.path)
        self.query = {k: v[0] for k, v in parse_qs(url.query).items()}
        length = int(self.headers.get('Content-Length') or 0)
        self.body = self.rfile.read(length) if length else b''
        path = url.path
        try:
            for verb, pattern, fn in ROUTES:
                match = re.fullmatch(pattern, path)
                if verb == method and match:
                    with self.state.lock:
                        result = fn(self, *[unquote(g) for g in match.groups()])
                    if result is not None:
                        self.reply(200, result)
                    return
            raise HttpError(404, '接口不存在')
        except HttpError as e:
            self.reply(e.status, {'error': str(e)})

    def reply(self, status, payload, content_type='application/json; charset=utf-8'):
        data = payload if isinstance(payload, bytes) else json.dumps(payload, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def json(self):
        try:
            return json.loads(self.body or b'{}')
        except ValueError:
            raise HttpError(400, '请求格式错误')

    def user(self):
        auth = self.headers.get('Authorization', '')
        uid = self.state.tokens.get(auth[7:]) if auth.startswith('Bearer ') else None
        if uid is None:
            raise HttpError(401, '登录已失效，请重新登录')
        return self.state.users[uid]

    def binding(self, user, binding_id=None, slot_key=None):
        q = self.query if binding_id is None else {'binding_id': binding_id, 'slot_key': slot_key}
        b = self.state.bindings.get(int(q.get('binding_id') or 0))
        if b is None or b['user_id'] != user['id'] or b['slot_key'] != q.get('slot_key'):
            raise HttpError(403, '无权访问该微信')
        return b

    def origin(self):
        return 'https://localhost:%d' % self.server.server_address[1]


def login(h):
    data = h.json()
    for u in h.state.users.values():
        if u['username'] == data.get('username') and u['password'] == data.get('password'):
            token = secrets.token_urlsafe(24)
            h.state.tokens[token] = u['id']
            return {'token': token, 'user_id': u['id'], 'username': u['name'], 'role': u['role']}
    raise HttpError(401, '用户名或密码错误')


def public_binding(b, origin):
    if b['status'] == 'pending' and time.time() > b['expires_at']:
        b['status'] = 'expired'
    out = {k: b[k] for k in ('id', 'slot_key', 'status', 'wxid', 'nickname')}
    if 'expires_at' in b:
        out['qr_url'] = origin + '/stub/qr/%d.png' % b['id']
    return out


def list_bindings(h):
    uid = h.user()['id']
    return {'bindings': [public_binding(b, h.origin()) for b in h.state.bindings.values() if b['user_id'] == uid]}


def create_binding(h):
    user, data = h.user(), h.json()
    bid = max(h.state.bindings) + 1
    h.state.bindings[bid] = {'id': bid, 'user_id': user['id'], 'slot_key': 'slot-%d' % bid, 'status': 'pending',
                             'wxid': data.get('wxid') or '', 'nickname': '', 'expires_at': time.time() + 120}
    h.state.contacts[bid] = []
    return public_binding(h.state.bindings[bid], h.origin())


def get_binding(h, bid):
    b = h.state.bindings.get(int(bid))
    if b is None or b['user_id'] != h.user()['id']:
        raise HttpError(404, '绑定不存在')
    return public_binding(b, h.origin())


def scan_binding(h, bid):
    b = h.state.bindings.get(int(bid))
    if b is None or b['status'] != 'pending':
        raise HttpError(404, '没有待扫码的绑定')
    b.update(status='bound', wxid=b['wxid'] or 'wxid_new%d' % b['id'], nickname='微信%d' % b['id'])
    return public_binding(b, h.origin())


def qr_image(h, bid):
    if int(bid) not in h.state.bindings:
        raise HttpError(404, '二维码不存在')
    h.reply(200, h.state.qr, 'image/png')


def contacts(h):
    b = h.binding(h.user())
    return {'contacts': h.state.contacts.get(b['id'], [])}


def find_contact(h, b, wxid):
    for c in h.state.contacts.get(b['id'], []):
        if c['wxid'] == wxid:
            return c
    raise HttpError(404, '联系人不存在')


def block_contact(h, wxid):
    data = h.json()
    c = find_contact(h, h.binding(h.user(), data.get('binding_id'), data.get('slot_key')), wxid)
    c['blocked'] = bool(data.get('blocked'))
    return {'wxid': wxid, 'blocked': c['blocked']}


def history(h):
    b = h.binding(h.user())
    items = sorted(h.state.messages.get('%d/%s' % (b['id'], h.query.get('contact')), []), key=lambda m: m['id'])
    before = int(h.query.get('before_id') or 0)
    if before:
        items = [m for m in items if m['id'] < before]
    limit = max(1, min(100, int(h.query.get('limit') or 20)))
    page, has_more = items[-limit:], len(items) > limit
    return {'messages': page, 'has_more': has_more, 'next_before_id': page[0]['id'] if has_more else None}


def store_message(h, b, contact, **fields):
    message = dict(id=h.state.next_message_id(), timestamp=int(time.time() * 1000), message_type='sent',
                   source_slot_key=b['slot_key'], source_binding_id=b['id'], **fields)
    h.state.messages.setdefault('%d/%s' % (b['id'], contact), []).append(message)
    return message


def send_text(h):
    data = h.json()
    b = h.binding(h.user(), data.get('binding_id'), data.get('slot_key'))
    if find_contact(h, b, data.get('contact'))['blocked']:
        raise HttpError(403, '联系人已被拉黑，无法发送')
    if not str(data.get('content') or '').strip():
        raise HttpError(400, '消息内容为空')
    m = store_message(h, b, data['contact'], content=data['content'], media_type='text',
                      client_message_id=data.get('client_message_id') or '')
    return {'id': m['id'], 'client_message_id': m['client_message_id'], 'status': 'sent'}


def send_voice(h):
    user = h.user()
    b = h.binding(user)
    contact = find_contact(h, b, h.query.get('contact'))
    client_id = h.query.get('client_message_id') or ''
    answer = {'contract': 'silk_voice_delivery_v1', 'client_message_id': client_id}
    if contact['blocked']:
        return dict(answer, accepted=False, definitive=True, status='rejected', message_id=None)
    if not valid_wav(h.body):
        raise HttpError(400, '语音不是有效WAV')
    path = '/data/voices/user-%d/binding-%d/%s.wav' % (user['id'], b['id'], uuid.uuid4().hex)
    h.state.media[path] = (h.body, 'audio/wav')
    seconds = max(1, round(int(h.query.get('duration_ms') or 0) / 1000))
    m = store_message(h, b, contact['wxid'], content='[语音] %d秒' % seconds, media_type='voice',
                      media_path=path, client_message_id=client_id)
    if h.state.drop_next_voice:
        h.state.drop_next_voice = False
        h.close_connection = True
        return None
    return dict(answer, accepted=True, definitive=True, status='accepted', message_id=m['id'])


def drop_next_voice(h):
    h.state.drop_next_voice = True
    return {'drop_next': True}


def media_ticket(h, kind, name):
    user, data = h.user(), h.json()
    h.binding(user, data.get('binding_id'), data.get('slot_key'))
    path = str(data.get('media_path') or '')
    match = re.fullmatch(r'/data/(\w+)/user-(\d+)/(?:binding-\d+/)?([^/]+)', path)
    if kind not in KIND_DIRS or not match or match.group(1) != kind or match.group(3) != name:
        raise HttpError(400, '媒体路径无效')
    if int(match.group(2)) != user['id']:
        raise HttpError(403, '无权查看该媒体')
    if path not in h.state.media:
        raise HttpError(404, '媒体不存在')
    token = secrets.token_urlsafe(32)
    h.state.downloads[token] = h.state.media[path]
    return {'url': '/api/wechat/downloads/' + token}


def download(h, token):
    item = h.state.downloads.pop(token, None)
    if item is None:
        raise HttpError(404, '下载地址无效或已使用')
    h.reply(200, item[0], item[1])


def version(h):
    return h.state.version


def publish_version(h):
    data = h.json()
    h.state.version = {'version_name': str(data.get('version_name') or ''), 'version_code': int(data.get('version_code') or 0),
                       'force_update': bool(data.get('force_update')), 'url': h.origin() + '/downloads/app.apk'}
    return h.state.version


def get_lead(h, wxid):
    h.user()
    lead = h.state.leads.get(wxid, {})
    return {k: lead.get(k, '') for k in LEAD_FIELDS}


def put_lead(h, wxid):
    h.user()
    data = h.json()
    h.state.leads[wxid] = {k: str(data.get(k, '')) for k in LEAD_FIELDS}
    return h.state.leads[wxid]


def get_reply_settings(h):
    return h.state.reply_settings.get(h.user()['id'], h.state.default_reply_settings)


def put_reply_settings(h):
    uid, data = h.user()['id'], h.json()
    defaults = h.state.default_reply_settings
    h.state.reply_settings[uid] = {k: (bool(data.get(k)) if isinstance(v, bool) else str(data.get(k, '')))
                                   for k, v in defaults.items()}
    return h.state.reply_settings[uid]


def admin_users(h):
    if h.user()['role'] != 'admin':
        raise HttpError(403, '需要管理员权限')
    return user_list(h)


def user_list(h):
    users = [{k: u[k] for k in ('id', 'name', 'role', 'permissions')} for u in h.state.users.values()]
    return {'users': users, 'roles': h.state.roles, 'permissions': h.state.permissions}


def target_user(h, uid):
    admin_users(h)
    if int(uid) not in h.state.users:
        raise HttpError(404, '用户不存在')
    return h.state.users[int(uid)]


def put_role(h, uid):
    user, role = target_user(h, uid), h.json().get('role')
    if role not in h.state.roles:
        raise HttpError(400, '角色无效')
    user['role'] = role
    return user_list(h)


def put_permissions(h, uid):
    user, permissions = target_user(h, uid), h.json().get('permissions')
    if not isinstance(permissions, list) or any(p not in h.state.permissions for p in permissions):
        raise HttpError(400, '权限无效')
    user['permissions'] = [p for p in h.state.permissions if p in permissions]
    return user_list(h)


def groups(h):
    b = h.binding(h.user())
    return {'groups': [{k: g[k] for k in ('id', 'name', 'type', 'member_count', 'muted')}
                       for g in h.state.groups.get(b['id'], [])]}


def find_group(h, gid):
    uid = h.user()['id']
    for bid, items in h.state.groups.items():
        for g in items:
            if g['id'] == int(gid) and h.state.bindings[bid]['user_id'] == uid:
                return g
    raise HttpError(404, '群不存在')


def group_messages(h, gid):
    g = find_group(h, gid)
    total, start = len(g['messages']), int(h.query.get('from') or 0)
    start = max(0, total + start if start < 0 else start)
    end = min(total, int(h.query.get('to') or total))
    return {'messages': g['messages'][start:end], 'total': total}


def post_group_message(h, gid):
    g = find_group(h, gid)
    content = str(h.json().get('content') or '').strip()
    if g['muted']:
        raise HttpError(403, '该群已关闭发送')
    if not content:
        raise HttpError(400, '消息内容为空')
    m = {'id': 1 + max([x['id'] for x in g['messages']] or [0]), 'sender': '我', 'content': content}
    g['messages'].append(m)
    return {'messages': [m], 'total': len(g['messages'])}


ROUTES = [
    ('POST', r'/api/auth/login', login),
    ('GET', r'/api/wechat/bindings', list_bindings),
    ('POST', r'/api/wechat/bindings', create_binding),
    ('GET', r'/api/wechat/bindings/(\d+)', get_binding),
    ('POST', r'/stub/bindings/(\d+)/scan', scan_binding),
    ('GET', r'/stub/qr/(\d+)\.png', qr_image),
    ('GET', r'/api/wechat/contacts', contacts),
    ('POST', r'/api/wechat/contacts/([^/]+)/block', block_contact),
    ('GET', r'/api/wechat/messages', history),
    ('POST', r'/api/wechat/messages/text', send_text),
    ('POST', r'/api/wechat/messages/voice', send_voice),
    ('POST', r'/stub/voice/drop-next', drop_next_voice),
    ('POST', r'/api/wechat/media/(\w+)/([^/]+)/ticket', media_ticket),
    ('GET', r'/api/wechat/downloads/([A-Za-z0-9_-]{32,})', download),
    ('GET', r'/api/app/version', version),
    ('POST', r'/stub/app/version', publish_version),
    ('GET', r'/api/leads/([^/]+)', get_lead),
    ('PUT', r'/api/leads/([^/]+)', put_lead),
    ('GET', r'/api/reply-settings', get_reply_settings),
    ('PUT', r'/api/reply-settings', put_reply_settings),
    ('GET', r'/api/users', admin_users),
    ('PUT', r'/api/users/(\d+)/role', put_role),
    ('PUT', r'/api/users/(\d+)/permissions', put_permissions),
    ('GET', r'/api/wechat/groups', groups),
    ('GET', r'/api/wechat/groups/(\d+)/messages', group_messages),
    ('POST', r'/api/wechat/groups/(\d+)/messages', post_group_message),
]


def main():
    parser = argparse.ArgumentParser(description='HTTPS stand-in for the app backend')
    parser.add_argument('--port', type=int, default=8443)
    args = parser.parse_args()
    with open(os.path.join(HERE, 'seed.json'), encoding='utf-8') as f:
        Handler.state = State(copy.deepcopy(json.load(f)))
    server = ThreadingHTTPServer(('localhost', args.port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, 'localhost.pem'))
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print(server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == '__main__':
    sys.exit(main())
