// Stand-in for the Facebook Graph API and the Vkontakte API, which can't be reached here: a small
// server with Node's http module alone that keeps the posts of each access token in memory.
// POST /me/feed and GET /me/feed answer as Facebook's; POST /method/wall.post and
// GET /method/wall.get answer as Vkontakte's. Port: PORT, else 8001.
const http = require('http');

const walls = { facebook: {}, vkontakte: {} };
let lastPostId = 0;

function send(response, status, body) {
  response.writeHead(status, { 'Content-Type': 'application/json' });
  response.end(JSON.stringify(body));
}

function handle(request, response, params) {
  const path = new URL(request.url, 'http://localhost').pathname;
  const facebook = path === '/me/feed';
  const vkontakte = path === '/method/wall.post' || path === '/method/wall.get';
  if (!facebook && !vkontakte)
    return send(response, 404, { error: { message: 'Unknown path ' + path } });

  const accessToken = params.get('access_token');
  if (!accessToken) {
    if (facebook)
      return send(response, 400, { error: { message: 'An access token is required', type: 'OAuthException', code: 104 } });
    return send(response, 200, { error: { error_code: 5, error_msg: 'User authorization failed: no access_token passed.' } });
  }

  const wall = walls[facebook ? 'facebook' : 'vkontakte'];
  const posts = wall[accessToken] || (wall[accessToken] = []);
  if (request.method === 'POST' && path !== '/method/wall.get') {
    const post = { id: ++lastPostId, message: params.get('message') || '' };
    posts.push(post);
    if (facebook)
      return send(response, 200, { id: accessToken + '_' + post.id });
    return send(response, 200, { response: { post_id: post.id } });
  }
  if (facebook)
    return send(response, 200, { data: posts.map(post => ({ id: accessToken + '_' + post.id, message: post.message })) });
  return send(response, 200, { response: { count: posts.length, items: posts.map(post => ({ id: post.id, text: post.message })) } });
}

http.createServer((request, response) => {
  let body = '';
  request.on('data', chunk => { body += chunk; });
  request.on('end', () => {
    const params = new URLSearchParams(new URL(request.url, 'http://localhost').search);
    for (const [name, value] of new URLSearchParams(body))
      params.set(name, value);
    handle(request, response, params);
  });
}).listen(Number(process.env.PORT || 8001));
